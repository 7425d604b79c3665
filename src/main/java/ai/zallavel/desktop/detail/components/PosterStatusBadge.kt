package ai.zallavel.desktop.detail.components

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.WatchlistStatusColorRole
import ai.zallavel.core.pipeline.effectiveDisplayStatus
import ai.zallavel.core.pipeline.colorRole
import ai.zallavel.core.pipeline.displayText
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.integrations.IntegrationTooltip
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.DetailComponentColors
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

/**
 * Small status badge shown as an overlay on movie posters.
 *
 * Displays the current movie status with an appropriate colored background
 * to indicate the state at a glance. When the movie is actively being
 * searched, shows "Searching" instead of the regular status text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterStatusBadge(
    item: WatchlistItem,
    isInPlexLibrary: Boolean? = null,
    modifier: Modifier = Modifier,
) {
    // Observe the searching state so the badge updates as searching starts and ends.
    val searching = PipelineUi.searchingStateManager
    val searchingItems by searching.searchingItemsFlow.collectAsState()
    // Keyed on the collected set as well as id and status, so every emission of the flow re-runs
    // shouldShowSearching; without that key the badge would keep its first answer.
    val isSearching = remember(searchingItems, item.id, item.status) {
        searching.shouldShowSearching(item.id, item.status)
    }

    // The shown status can differ from item.status; it is worked out from isInPlexLibrary and the
    // library key lookup for the tmdbId.
    val effectiveStatus = effectiveDisplayStatus(item, isInPlexLibrary) { tmdbId ->
        PipelineUi.mediaLibraryKeys.itemKey(tmdbId)
    }

    // Searching takes precedence over the effective status for the text, the tooltip and the
    // background color alike.
    val displayStatus = if (isSearching) "Searching" else effectiveStatus.displayText
    val statusExplanation = if (isSearching) {
        "Searching: looking for a release now"
    } else {
        // Used as an expression, this when must cover every WatchlistStatus value, so a new status
        // will not compile until it gets an explanation here.
        when (effectiveStatus) {
            WatchlistStatus.watchlist,
            WatchlistStatus.requested,
            WatchlistStatus.failed,
            WatchlistStatus.skipped,
                -> "Queued: waiting for a release. ZallaVel keeps checking on its own."
            WatchlistStatus.downloading,
            WatchlistStatus.downloaded,
            WatchlistStatus.processing,
                -> "On Its Way: a release was found and is coming in."
            WatchlistStatus.organized -> "Watchable: it is in the library, ready to play."
            WatchlistStatus.unmatchable,
            WatchlistStatus.unavailable,
                -> "Unavailable: it was in the library and is not there now."
        }
    }

    val colors = Mac.colors
    val backgroundColor = if (isSearching) {
        // Use SEARCHING color — pipeline is actively working, not waiting
        DetailComponentColors.status(WatchlistStatusColorRole.searching, colors)
    } else {
        DetailComponentColors.status(effectiveStatus.colorRole, colors)
    }

    TooltipArea(
        tooltip = { IntegrationTooltip(statusExplanation) },
        modifier = modifier,
    ) {
        // clearAndSetSemantics replaces the glyph and text children with one description, so a
        // screen reader announces "Status: …" once rather than each child.
        Row(
            modifier = Modifier
                .clearAndSetSemantics { contentDescription = "Status: $displayStatus" }
                // Soft white wash under the status color.
                .background(
                    MacColors.fillUnderWhite(backgroundColor),
                    CircleShape,
                )
                .padding(
                    horizontal = MacTokens.Spacing.sm,
                    vertical = MacTokens.Spacing.xs,
                ),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This branch shows the same "Searching" label as displayStatus, and adds a pulsing
            // glyph that the plain status lacks.
            if (isSearching) {
                // Searching pulses the glyph.
                MacGlyph(
                    glyph = MacGlyphs.magnifyingGlass,
                    size = MacTokens.IconSize.micro,
                    tint = colors.onFill,
                    modifier = Modifier.alpha(rememberSymbolPulse(isActive = true)),
                )
                Text(
                    text = "Searching",
                    style = MacType.captionSemibold,
                    color = colors.onFill,
                )
            } else {
                Text(
                    text = displayStatus,
                    style = MacType.captionSemibold,
                    color = colors.onFill,
                )
            }
        }
    }
}
