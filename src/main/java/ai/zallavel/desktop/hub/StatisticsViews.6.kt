package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Shows the rename history with a text search and a time range filter; when the history is empty,
 * an empty state replaces the controls and the list.
 */
@Composable
private fun RenameHistorySection(
    store: StatisticsStore,
    modifier: Modifier = Modifier,
) {
    val mac = Mac.colors
    val renameHistory by store.renameHistory.collectAsState()
    var searchText by remember { mutableStateOf("") }
    // Starts on the today range, so older entries stay hidden until another range is picked;
    // neither the filter nor the query survives leaving the composition.
    var selectedFilter by remember { mutableStateOf(HistoryTimeFilter.today) }

    // Entries must fall in the selected time range and, if a query is set, match it in a name or the media type
    val filteredHistory =
        renameHistory
            .filter { entry ->
                selectedFilter.matches(entry.date) &&
                    if (searchText.isEmpty()) {
                        true
                    } else {
                        // Both sides are lowercased, so matching ignores case: the query "IMG"
                        // matches "img_01.jpg". A query of only spaces is not empty and is matched
                        // as typed.
                        val searchLower = searchText.lowercase()
                        entry.originalFileName.lowercase().contains(searchLower) ||
                            entry.renamedFileName.lowercase().contains(searchLower) ||
                            entry.mediaType.lowercase().contains(searchLower)
                    }
            }

    // With 12 entries and 3 passing the filter this reads "Showing 3 of 12"; when nothing is
    // excluded it reads "Showing all 12".
    val showingText =
        if (filteredHistory.size == renameHistory.size) {
            "Showing all ${renameHistory.size}"
        } else {
            "Showing ${filteredHistory.size} of ${renameHistory.size}"
        }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both texts in this row align by baseline, so the title and the smaller count
                // caption share a text line.
                Text(
                    text = "Rename History",
                    color = mac.primaryText,
                    style = HubSheetType.title3Semibold,
                    modifier =
                        Modifier
                            .alignByBaseline()
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Rename History"
                            },
                )
                // Takes the free width, pushing the count to the trailing edge.
                Spacer(Modifier.weight(1f))
                if (renameHistory.isNotEmpty()) {
                    Text(
                        text = showingText,
                        style = HubSheetType.caption,
                        color = mac.primaryText.copy(alpha = 0.7f),
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }
            Text(
                text = "Newest first; the last 500 are kept.",
                style = HubSheetType.caption,
                color = mac.primaryText.copy(alpha = 0.7f),
                maxLines = 1,
            )
        }

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.lg))
                    .background(mac.cardBackground),
            verticalArrangement = Arrangement.Top,
        ) {
            // The controls show whenever any history exists, even if the filter excludes every
            // entry, so the user can still widen the range or clear the query.
            if (renameHistory.isEmpty()) {
                HistoryEmptyState()
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.base),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OrgoSearchField(
                        placeholder = "Search filenames",
                        text = searchText,
                        onTextChange = { searchText = it },
                        semantics = "Search rename history by filename or media type",
                        modifier = Modifier.weight(1f),
                    )
                    HelpTooltip("Choose the date range of the history") {
                        OrgoSegmentedControl(
                            options = HistoryTimeFilter.entries.toList(),
                            selected = selectedFilter,
                            onSelect = { selectedFilter = it },
                            label = { it.title },
                        )
                    }
                }

                // A thin divider between the controls and the list.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(MacTokens.Border.thin)
                            .background(HubSheetColors.subtleBorder(mac)),
                )

                HistoryList(filteredHistory)
            }
        }
    }
}
