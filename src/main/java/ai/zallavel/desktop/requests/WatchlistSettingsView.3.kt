package ai.zallavel.desktop.requests

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics

// A row with a tinted icon followed by a label.
@Composable
private fun ServerRow(glyph: ImageVector, tint: Color, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // The icon gets its own semantics node filled by serverRowSemantics; mergeDescendants =
        // false keeps it from absorbing its children's semantics.
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.base,
            tint = tint,
            modifier = Modifier.semantics(mergeDescendants = false) { serverRowSemantics(this) },
        )
        // The label always uses primaryText, so only the icon carries the tint.
        Text(text, color = Mac.colors.primaryText, style = MacType.body)
    }
}
