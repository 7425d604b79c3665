package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun HistoryEmptyHint(
    colors: MacPalette,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(
            glyph = MacGlyphs.magnifyingGlass,
            size = MacTokens.IconSize.xl,
            tint = colors.tertiaryText,
        )
        Text(
            text = "No results found",
            style = HubSheetType.bodyMedium,
            color = colors.secondaryText,
        )
        Text(
            text = "Try another search, or a wider date range",
            style = HubSheetType.callout,
            color = colors.tertiaryText,
        )
    }
}

private fun LazyListScope.historyListItems(
    filteredHistory: List<LocalRenameHistoryEntry>,
    colors: MacPalette,
) {
    // An empty list shows a single hint item instead of rows, and this check must come first
    // because last() throws on an empty list.
    if (filteredHistory.isEmpty()) {
        item {
            HistoryEmptyHint(
                colors = colors,
                modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xxl),
            )
        }
    } else {
        // Read once so each row compares ids instead of indexes. Every row except the last gets a
        // divider. Ids must be unique because they are also the lazy-list keys, and Compose
        // rejects duplicate keys.
        val lastId = filteredHistory.last().id
        items(filteredHistory, key = { it.id }) { entry ->
            val showDivider = lastId != entry.id
            RenameHistoryRow(entry, showDivider)
        }
    }
}

@Composable
private fun RenamedFileName(
    entry: LocalRenameHistoryEntry,
    colors: MacPalette,
) {
    Text(
        text = entry.renamedFileName,
        style = HubSheetType.monoBody,
        color = colors.primaryText,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun OriginalFileName(
    entry: LocalRenameHistoryEntry,
    colors: MacPalette,
) {
    // Prefixed with "was" and drawn at 70% alpha so it reads as secondary to the new name. It is
    // cut to one line, while the new name gets two.
    Text(
        text = "was ${entry.originalFileName}",
        style = HubSheetType.monoSubheadline,
        color = colors.primaryText.copy(alpha = 0.7f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Hides decorative row content from screen readers.
private fun SemanticsPropertyReceiver.hideRowFromAccessibility() {
    hideFromAccessibility()
}
