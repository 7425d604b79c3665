package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * A folder-picker row inside the well.
 */
@Composable
fun DirectoryPickerRow(path: String, onSelect: () -> Unit, onClear: () -> Unit) {
    // The well supplies the surrounding container; the body only lays out the row inside it,
    // receiving the path and both callbacks unchanged.
    FolderWell {
        directoryPickerRowBody(path, onSelect, onClear)
    }
}

/**
 * An info pane: a lightbulb glyph beside wrapping text.
 */
@Composable
fun InfoPane(text: String) {
    // Read the palette once so the background, glyph tint and text color below all come from the
    // same color set.
    val colors = Mac.colors
    // Vertical centering keeps the glyph level with the middle of the text block, even when long
    // text wraps onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(NamingFoldersColors.infoPaneBackground(colors))
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Lightbulb glyph in a fixed-width icon column.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.CenterStart,
        ) {
            MacGlyph(
                FoldersGlyphs.lightbulbFill,
                MacTokens.IconSize.base,
                NamingFoldersColors.infoPaneIcon(colors),
            )
        }
        // Wrapping info text — subheadline in secondary text, word-wrapped by
        // giving the Text the remaining horizontal space (`weight`).
        Text(
            text = text,
            style = MacType.subheadline,
            color = colors.secondaryText,
            modifier = Modifier.weight(1f),
        )
    }
}
