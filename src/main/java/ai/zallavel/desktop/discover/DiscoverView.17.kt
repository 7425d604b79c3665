package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.pipeline.TrendingWindow
import ai.zallavel.core.tmdb.TMDBPersonResult
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp

// Small composables for menu entries and result cells, plus the small
// callbacks that update discover state or describe browse actions.

// MARK: - Utility helpers

private fun selectTrendingWindow(state: DiscoverState, window: TrendingWindow) { state.selectedTrendingWindow = window }

private fun selectPopularCategory(state: DiscoverState, cat: PopularCategory) { state.selectedPopularCategory = cat }

/**
 * Any id is stored as is, with no check that the list exists.
 */
private fun selectCuratedList(state: DiscoverState, id: String) { state.selectedListID = id }

// Selection callback that deliberately does nothing.
private fun ignoreCuratedList(id: String) { }

/**
 * Assigning replaces any contentDescription already set on this node with the action title.
 */
private fun SemanticsPropertyReceiver.setActionDescription(actionTitle: String) {
    contentDescription = actionTitle
}

@Composable
private fun MenuEntryCheckmark(colors: MacPalette) {
    MacGlyph(
        glyph = MacGlyphs.checkmark,
        size = MacTokens.IconSize.sm,
        tint = colors.accent,
    )
}

@Composable
private fun MenuEntryLabel(colors: MacPalette, label: String) {
    Text(
        text = label,
        color = colors.primaryText,
        style = MacType.body,
    )
}

/**
 * Watchlist membership is evaluated at each composition and handed to the card as its library
 * flag.
 */
@Composable
private fun ResultsGridCell(
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
    result: TMDBSearchResult,
    cellWidth: Dp,
) {
    // The tap lambda is remembered per open/result pair, so recompositions pass the card the same
    // instance; a new result or callback creates a new one.
    DiscoverResultCard(
        result = result,
        isInLibrary = isInWatchlist(result),
        onTap = remember(open, result) { { open(result) } },
        modifier = Modifier.width(cellWidth),
    )
}

private fun knownForTitle(entry: TMDBPersonResult.KnownForEntry): CharSequence = entry.displayTitle
