package ai.zallavel.desktop.detail.components

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.jellyfin.JellyfinWatchNowProblem
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.detail.InlineNotice
import ai.zallavel.desktop.detail.InlineNoticeFallback
import ai.zallavel.desktop.detail.LocalInlineNoticeReporter
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.DetailComponentColors
import ai.zallavel.desktop.theme.DetailComponentGlyphs
import ai.zallavel.desktop.theme.DetailComponentTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import kotlinx.coroutines.launch

@Composable
fun PlexBadge(
    canOpenPlex: Boolean,
    ratingKey: String? = null,
    tmdbId: Int? = null,
    title: String = "",
    seasonNumber: Int? = null,
    episodeNumber: Int? = null,
    action: (() -> Unit)? = null,
    badgeText: String = "Watch Now",
    modifier: Modifier = Modifier,
) {
    var jellyfinFailure by remember { mutableStateOf<String?>(null) }
    var isOpeningJellyfin by remember { mutableStateOf(false) }
    val localReporter = LocalInlineNoticeReporter.current
    val localNotice = remember { mutableStateOf<InlineNotice?>(null) }
    val scope = rememberCoroutineScope()

    // Notices go to the ambient reporter when one is provided. Otherwise they go into local state,
    // which InlineNoticeFallback displays.
    fun report(notice: InlineNotice) {
        if (localReporter != null) {
            localReporter.invoke(notice)
        } else {
            localNotice.value = notice
        }
    }

    // Clearing the key to null reruns this effect, which then returns early. Because the key goes
    // back to null, an identical message from a later failed tap changes the key again and shows a
    // second notice.
    LaunchedEffect(jellyfinFailure) {
        // Consume the failure before reporting it.
        val reason = jellyfinFailure ?: return@LaunchedEffect
        jellyfinFailure = null
        report(InlineNotice(title = "Can't Open in Jellyfin", message = reason))
    }

    InlineNoticeFallback(localNotice) {
        val colors = Mac.colors
        val handleTap: () -> Unit = {
            val settings = PipelineUi.settings
            if (settings.isDemoMode) {
                report(
                    InlineNotice(
                        title = "Demo Mode",
                        message = "In demo mode, there is no real media to watch. This is sample content for demonstration purposes.",
                    ),
                )
            } else if (PipelineUi.activeMediaServerStore.current is ActiveMediaServer.Jellyfin) {
                val id = tmdbId
                if (id == null) {
                    // Without a TMDB id nothing is launched; the not-in-library message is
                    // reported at once.
                    jellyfinFailure = JellyfinWatchNowProblem.NotInLibrary.message
                } else {
                    isOpeningJellyfin = true
                    scope.launch {
                        val failure = PipelineUi.jellyfinWatchNowLauncher.open(
                            tmdbId = id,
                            isMovie = false,
                            fallbackTitle = title,
                        )
                        jellyfinFailure = failure?.message
                        // The busy flag is cleared only after open returns, whether or not it
                        // reported a failure.
                        isOpeningJellyfin = false
                    }
                }
            } else if (action != null) {
                action.invoke()
            }
        }
        Row(
            modifier = modifier
                .clip(CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !isOpeningJellyfin,
                    onClick = handleTap,
                )
                .background(DetailComponentColors.signalBlueInk(colors), CircleShape)
                .padding(
                    horizontal = DetailComponentTokens.CapsuleBadge.horizontalPadding,
                    vertical = DetailComponentTokens.CapsuleBadge.verticalPadding,
                ),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                DetailComponentGlyphs.playCircleFill,
                size = DetailComponentTokens.CapsuleBadge.iconSize,
                tint = colors.onFill,
            )
            Text(
                text = badgeText,
                color = colors.onFill,
                style = systemFont(
                    DetailComponentTokens.CapsuleBadge.fontSize,
                    DetailComponentTokens.CapsuleBadge.fontWeight,
                ),
            )
        }
    }
}
