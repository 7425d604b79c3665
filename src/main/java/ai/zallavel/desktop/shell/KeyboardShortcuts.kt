package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Registry of available keyboard shortcuts.
 */
object KeyboardShortcuts {
    const val TITLE = "Keyboard Shortcuts"

    /**
     * keys is display text such as "Ctrl+Shift+M"; nothing here parses it or binds it to a
     * handler.
     */
    data class Shortcut(
        val keys: String,
        val action: String,
        val category: String
    )

    /**
     * Entries keep this order, and category is a plain string, so spellings must match exactly to
     * be equal.
     */
    val all = listOf(
        // File Operations
        Shortcut("Ctrl+O", "Import Files", "File Operations"),
        Shortcut("Ctrl+K", "Clear All Files", "File Operations"),
        Shortcut("Ctrl+R", "Rename Files", "File Operations"),
        Shortcut("Ctrl+Z", "Undo Last Rename", "File Operations"),

        // Matching
        Shortcut("Ctrl+Shift+M", "Manual Match", "Matching"),

        // Navigation
        Shortcut("Ctrl+,", "Open Settings", "Navigation"),
        Shortcut("Ctrl+W", "Close Window", "Navigation"),
        Shortcut("Ctrl+Q", "Quit App", "Navigation"),

        // Selection
        Shortcut("Ctrl+A", "Select All", "Selection"),
        Shortcut("Space", "Toggle Selection", "Selection"),
        Shortcut("Delete", "Delete Selected", "Selection")
    )
}

/**
 * Read-only shortcut reference. [KeyboardShortcuts.all] is grouped by category
 * (sorted by name); each group is a heading followed by a card of rows, inside
 * a vertically scrolling column with its own scrollbar.
 */
@Composable
fun KeyboardShortcutList(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    // groupBy keeps each category's shortcuts in their order in the list, and toSortedMap orders
    // categories by plain String comparison, so uppercase sorts before lowercase. An empty list
    // shows nothing.
    val groups = KeyboardShortcuts.all.groupBy { it.category }.toSortedMap()
    val scroll = rememberScrollState()
    Box(modifier = modifier.fillMaxWidth()) {
        // The end padding sits inside the scroll, so content never runs under the scrollbar
        // overlaid on the right edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .scrollFade(scroll)
                .verticalScroll(scroll)
                .padding(end = MacTokens.Settings.scrollerReserve),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
        ) {
            for ((category, shortcuts) in groups) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                    Text(
                        text = category,
                        modifier = Modifier.semantics { heading() },
                        style = MacType.cardTitle,
                        color = colors.primaryText,
                    )
                    val card = RoundedCornerShape(MacTokens.Corner.md)
                    // Clip comes before background so the wash is cut to the rounded corners, and
                    // the border reuses the same shape.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(card)
                            .background(colors.wash(0.05f))
                            .border(MacTokens.Border.base, colors.wash(0.10f), card),
                    ) {
                        shortcuts.forEachIndexed { index, shortcut ->
                            ShortcutRow(shortcut)
                            // Dividers go only between rows, so three rows get two dividers and a
                            // single row gets none.
                            if (index != shortcuts.lastIndex) {
                                Box(
                                    modifier = Modifier
                                        .padding(horizontal = MacTokens.Spacing.md)
                                        .fillMaxWidth()
                                        .height(MacTokens.Border.thin)
                                        .background(colors.wash(0.10f)),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the Column in the Box, so it sits on top, centred on the right edge.
        MacScrollbar(scroll, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
private fun ShortcutRow(shortcut: KeyboardShortcuts.Shortcut) {
    val colors = Mac.colors
    val chip = RoundedCornerShape(MacTokens.Corner.sm)
    // The whole row is read as one node: "action: keys".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm)
            .semantics(mergeDescendants = true) { contentDescription = "${shortcut.action}: ${shortcut.keys}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes all leftover width, keeping the key chip pinned to the right edge at
        // its natural size.
        Text(
            text = shortcut.action,
            modifier = Modifier.weight(1f),
            style = MacType.body,
            color = colors.primaryText,
        )
        // Padding comes last, so the spacing lies inside the chip's background and border.
        Text(
            text = shortcut.keys,
            style = MacType.mono,
            color = colors.primaryText,
            modifier = Modifier
                .clip(chip)
                .background(colors.wash(0.10f))
                .border(MacTokens.Border.base, colors.wash(0.20f), chip)
                .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        )
    }
}
