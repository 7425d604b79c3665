package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun ResultsGrid(
    answeredQuery: String?,
    results: List<TMDBSearchResult>,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption appears only when a query was answered.
        if (answeredQuery != null) {
            Text(
                "Showing results for “$answeredQuery”",
                style = MacType.callout,
                color = Mac.colors.secondaryText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MacTokens.Spacing.xl)
                    .padding(top = MacTokens.Spacing.xl),
            )
        }
        DiscoverAdaptiveGrid(results, Modifier.padding(MacTokens.Spacing.xl)) { result, width ->
            DiscoverResultCard(
                result = result,
                cardWidth = width,
                inWatchlist = isInWatchlist(result),
                onOpen = { open(result) },
            )
        }
    }
}

@Composable
fun DiscoverAdaptiveGrid(
    results: List<TMDBSearchResult>,
    modifier: Modifier = Modifier,
    card: @Composable (TMDBSearchResult, Dp) -> Unit,
) {
    // Adding one gap to the width lets n cards with n-1 gaps between them divide evenly. With a
    // 700dp width, 16dp gap and 160dp minimum: 716 / 176 gives 4 columns, and each card is (700 -
    // 48) / 4 = 163dp.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Fit as many minimum-width cards per row as the available width allows, at least one.
        val columns = (((maxWidth + MacTokens.Spacing.lg) /
            (MacTokens.Layout.posterMinWidth + MacTokens.Spacing.lg))
            .toInt()
            .coerceAtLeast(1))
        val cardWidth = ((maxWidth - (MacTokens.Spacing.lg * (columns - 1))) / columns)
            .coerceAtLeast(MacTokens.Layout.posterMinWidth)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
            // chunked needs a positive size, which the at-least-one floor guarantees; empty
            // results draw no rows.
            results.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
                    rowItems.forEach { result -> card(result, cardWidth) }
                    // Spacers pad a short last row so its cards line up with the full rows above.
                    repeat(columns - rowItems.size) {
                        Spacer(Modifier.width(cardWidth))
                    }
                }
            }
        }
    }
}
