package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.Dp
import kotlin.math.floor

@Composable
private fun BoxWithConstraintsScope.DiscoverAdaptiveGridContent(
    results: List<TMDBSearchResult>,
    card: @Composable (TMDBSearchResult, Dp) -> Unit,
) {
    val spacing = MacTokens.Spacing.lg
    val minimum = DiscoverTokens.Grid.minimum
    // As many columns of at least the minimum width as fit, never fewer than one.
    val columns =
        maxOf(
            1,
            floor((maxWidth + spacing) / (minimum + spacing)).toInt(),
        )
    // Splits the width left after the gaps evenly, capped at the maximum; capped rows stay
    // centred. With maxWidth 700, spacing 16 and minimum 160, columns is floor(716 / 176) = 4 and
    // width is (700 - 48) / 4 = 163.
    val width =
        minOf(
            DiscoverTokens.Grid.maximum,
            (maxWidth - (spacing * (columns - 1))) / columns,
        )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // An empty results list draws no rows.
        for (row in results.chunked(columns)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
            ) {
                row.forEach { result ->
                    key(result.rowKey) {
                        card(result, width)
                    }
                }
                // Pads a short last row so its cards line up with the full rows above.
                repeat(columns - row.size) {
                    Spacer(Modifier.width(width))
                }
            }
        }
    }
}

private fun SemanticsPropertyReceiver.hideNoResultsFromAccessibility() {
    hideFromAccessibility()
}
