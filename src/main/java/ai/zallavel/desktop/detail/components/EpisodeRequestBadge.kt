package ai.zallavel.desktop.detail.components

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.WatchlistStatusColorRole
import ai.zallavel.core.pipeline.colorRole
import ai.zallavel.core.pipeline.displayText
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.DetailComponentColors
import ai.zallavel.desktop.theme.DetailComponentGlyphs
import ai.zallavel.desktop.theme.DetailComponentTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

/**
 * Renders one request state as a capsule. Colour and width changes between states animate over 300
 * ms.
 */
@Composable
internal fun EpisodeRequestBadge(
    state: EpisodeRequestState,
    requestAccentColor: Color = MacColors.accent,
    requestTextColor: Color = MacColors.white,
    modifier: Modifier = Modifier,
) {
    val palette = Mac.colors
    // requesting has no title, so the badge shows only the spinner.
    val title = when (state) {
        EpisodeRequestState.requesting -> null
        EpisodeRequestState.searching -> "Searching"
        EpisodeRequestState.downloading -> WatchlistStatus.downloading.displayText
        EpisodeRequestState.available -> "Request"
        EpisodeRequestState.inLibrary -> "In Library"
    }
    // requesting and available share the caller's request colours, so the capsule keeps its colour
    // when it moves between those two states.
    val foreground = when (state) {
        EpisodeRequestState.requesting, EpisodeRequestState.available -> requestTextColor
        EpisodeRequestState.searching, EpisodeRequestState.downloading -> MacColors.white
        EpisodeRequestState.inLibrary -> MacColors.white.copy(alpha = 0.7f)
    }
    val background = when (state) {
        EpisodeRequestState.requesting, EpisodeRequestState.available -> requestAccentColor
        EpisodeRequestState.searching -> MacColors.fillUnderWhite(
            DetailComponentColors.status(WatchlistStatusColorRole.searching, palette)
        )
        EpisodeRequestState.downloading -> MacColors.fillUnderWhite(
            DetailComponentColors.status(WatchlistStatus.downloading.colorRole, palette)
        )
        EpisodeRequestState.inLibrary -> DetailComponentColors.neutral.copy(alpha = 0.6f)
    }
    // When the state changes, these tween from the current colour to the new target instead of
    // jumping.
    val animatedForeground by animateColorAsState(foreground, tween(300), label = "episodeBadgeForeground")
    val animatedBackground by animateColorAsState(background, tween(300), label = "episodeBadgeBackground")

    // animateContentSize comes before background, so the capsule fill follows the animated width.
    // padding comes after background, so the padding sits inside the fill.
    Row(
        modifier = modifier
            .animateContentSize(animationSpec = tween(300))
            .background(animatedBackground, CircleShape)
            .padding(
                horizontal = DetailComponentTokens.CapsuleBadge.horizontalPadding,
                vertical = DetailComponentTokens.CapsuleBadge.verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (state) {
            EpisodeRequestState.requesting -> {
                // The spinner takes requestTextColor directly rather than the animated colour.
                // That matches, because requesting's foreground is requestTextColor.
                OnboardingSpinner(size = MacTokens.IconSize.xs, tint = requestTextColor)
            }
            EpisodeRequestState.searching -> {
                MacGlyph(
                    glyph = MacGlyphs.magnifyingGlass,
                    size = DetailComponentTokens.CapsuleBadge.iconSize,
                    tint = animatedForeground,
                    modifier = Modifier.alpha(rememberSymbolPulse(isActive = true)),
                )
            }
            EpisodeRequestState.downloading -> {
                MacGlyph(
                    glyph = DetailComponentGlyphs.arrowDownCircle,
                    size = DetailComponentTokens.CapsuleBadge.iconSize,
                    tint = animatedForeground,
                    modifier = Modifier.alpha(rememberSymbolPulse(isActive = true)),
                )
            }
            // available shows no icon, so the "Request" text is the capsule's only content.
            EpisodeRequestState.available -> Unit
            EpisodeRequestState.inLibrary -> {
                MacGlyph(
                    glyph = DetailComponentGlyphs.checkmarkCircleFill,
                    size = DetailComponentTokens.CapsuleBadge.iconSize,
                    tint = animatedForeground,
                )
            }
        }
        if (title != null) {
            Text(
                text = title,
                color = animatedForeground,
                style = systemFont(
                    DetailComponentTokens.CapsuleBadge.fontSize,
                    DetailComponentTokens.CapsuleBadge.fontWeight,
                ),
            )
        }
    }
}
