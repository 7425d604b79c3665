package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import java.util.Locale

/**
 * Body content for the Statistics dashboard. Composes Overview and the
 * per-media-type breakdown.
 */
@Composable
fun StatisticsDashboardContent(store: StatisticsStore) {
    // Collecting as state recomposes this whole dashboard each time the store emits new
    // statistics.
    val statistics by store.statistics.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxl),
    ) {
        // — Overview —
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
            SectionHeading("Overview")
            // The order of the add calls sets the order of the cards in the band.
            val metrics = buildList {
                add(StatMetric("Files renamed", formatted(statistics.totalFilesRenamed), "All time"))
                add(
                    StatMetric(
                        "Time saved",
                        formatTimeSaved(statistics.estimatedTimeSavedHours),
                        "at 3 min a file",
                    ),
                )
                // Locale.ROOT keeps the decimal point fixed whatever the user's locale, and the
                // value is printed as-is with a literal percent sign, so 92.46 shows as "92.5%".
                add(
                    StatMetric(
                        "Match accuracy",
                        String.format(Locale.ROOT, "%.1f%%", statistics.accuracy),
                        "${formatted(statistics.totalSuccessfulMatches)} of ${formatted(statistics.totalFilesRenamed)} matched",
                    ),
                )
                // The card is added only when a series name exists, so the band holds three
                // metrics instead of four until then.
                statistics.largestSeriesName?.let { name ->
                    add(
                        StatMetric(
                            "Largest series",
                            formatted(statistics.largestSeriesCount),
                            "episodes in $name",
                        ),
                    )
                }
            }
            StatBand(metrics)
        }

        // — By media type —
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
            SectionHeading("By Media Type")
            // All three rows are always passed in this fixed order, even when a count is zero.
            MediaTypeBreakdown(
                rows = listOf(
                    BreakdownRow(
                        "Movies",
                        statistics.totalMoviesRenamed,
                        HubSheetTokens.Swatch.pastelPurple,
                    ),
                    BreakdownRow(
                        "TV Shows",
                        statistics.totalSeriesEpisodesRenamed,
                        HubSheetTokens.Swatch.pastelGreen,
                    ),
                    BreakdownRow(
                        "Anime",
                        statistics.totalAnimeEpisodesRenamed,
                        HubSheetTokens.Swatch.pastelPink,
                    ),
                ),
            )
        }

    }
}
