package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Lays out one curated list row with its accessibility label, menu and an optional failure banner.
@Suppress("LongParameterList")
@Composable
private fun ListRowBlock(
    list: CuratedList,
    pinned: Boolean,
    refreshing: Boolean,
    failure: RowFailure?,
    onDismissFailure: () -> Unit,
    onOpen: () -> Unit,
    actions: List<ListsMenuAction>,
) {
    val colors = Mac.colors
    val secondLine = if (refreshing) "Refreshing…" else list.rowSummary()
    // The badge depends only on refreshError, so it still shows during a new refresh.
    val badges = if (list.refreshError != null) listOf("Refresh failed") else emptyList()
    // The spoken label follows the visible order of name, badges, pin and second line. For
    // example, a pinned list "Jazz" with a refresh error reads "Jazz, Refresh failed, Pinned to
    // Discover, Refreshing…".
    val label = (listOf(list.name) + badges + (if (pinned) listOf("Pinned to Discover") else emptyList()) + secondLine).joinToString(", ")

    Column(
        modifier = Modifier.padding(vertical = MacTokens.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        ListRow(
            accessibilityLabel = label,
            open = onOpen,
            menu = { ListRowMenu(refreshing, list, actions) },
        ) { ListRowContent(colors, secondLine, list, badges, pinned) }

        // The banner appears only when failure is non-null.
        failure?.let { OrgoInlineErrorRow(title = it.title, message = it.message, onDismiss = onDismissFailure) }
    }
}
