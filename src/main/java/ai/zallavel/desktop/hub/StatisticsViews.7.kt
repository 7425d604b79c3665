package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Shows the given entries as they are, with no sorting or filtering here.
 */
@Composable
private fun HistoryList(filteredHistory: List<LocalRenameHistoryEntry>) {
    val colors = Mac.colors
    // This one state is shared by the list and the scrollbar, so the scrollbar follows the list's
    // scroll position.
    val hState = rememberLazyListState()

    // The max height caps the list, so a long history scrolls inside this box and does not grow
    // the sheet with every entry.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = HubSheetTokens.Dimension.d400),
    ) {
        LazyColumn(
            state = hState,
            contentPadding = PaddingValues(vertical = MacTokens.Spacing.xs),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Passes this list scope so the helper can add the rows.
            historyListItems(filteredHistory, colors, this)
        }
        // Placed after the list so it draws on top of the rows, pinned to the right edge.
        MacLazyScrollbar(hState, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
private fun HistoryEmptyState() {
    val colors = Mac.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.xxl + MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        MacGlyph(
            HubSheetGlyphs.tray,
            MacTokens.IconSize.display,
            colors.tertiaryText
        )
        Text(
            "No rename history yet",
            style = HubSheetType.bodyMedium,
            color = colors.secondaryText
        )
        Text(
            "Files you rename will appear here so you can track every change",
            style = HubSheetType.callout,
            color = colors.tertiaryText,
            textAlign = TextAlign.Center,
        )
    }
}
