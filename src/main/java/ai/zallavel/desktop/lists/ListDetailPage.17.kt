package ai.zallavel.desktop.lists

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

// Grid of search result cards, each paired with an optional change badge
// (true = added, false = leaving), laid out within the available width.
@Composable
private fun BoxWithConstraintsScope.listsPosterGridContent(cards: List<Pair<TMDBSearchResult, Boolean?>>) {
    val spacing = MacTokens.Spacing.lg
    val columns = gridColumns(maxWidth, spacing)
    // Snap the cell width to whole pixels so rows line up exactly.
    val cellWidth = with(LocalDensity.current) {
        (((maxWidth - spacing * (columns - 1)) / columns).toPx().toInt()).toDp()
    }
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        // Each chunk becomes one row. The last row may hold fewer cards, which keep the same cell
        // width and sit at the start. chunked throws unless columns is at least 1.
        cards.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                row.forEach { (result, change) ->
                    Box(
                        modifier = Modifier
                            .width(cellWidth)
                            .leaving(change == false),
                    ) {
                        ListsResultCard(
                            result = result,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Declared after the card, so the badge draws on top of it at the top-left
                        // corner. A null change shows no badge.
                        change?.let { badge ->
                            Box(modifier = Modifier.align(Alignment.TopStart)) {
                                ListsChangeBadge(badge)
                            }
                        }
                    }
                }
            }
        }
    }
}
