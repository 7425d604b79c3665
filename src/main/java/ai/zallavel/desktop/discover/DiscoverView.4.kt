package ai.zallavel.desktop.discover

import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role

@Composable
internal fun ToolbarButton(
    glyph: ImageVector,
    title: String,
    trailing: @Composable () -> Unit = {},
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Modifier order matters here. Clip comes before background so the fill follows the rounded
    // corners. Clickable comes after clip so the ripple stays inside the shape. Padding comes last
    // so the fill and click area include it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(DiscoverColors.toolbarButtonBackground(colors))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                horizontal = MacTokens.Spacing.md,
                vertical = MacTokens.Spacing.sm,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.md,
            tint = colors.primaryText,
        )
        // Keeps the title on a single line so the toolbar row keeps a fixed height.
        Text(
            text = title,
            color = colors.primaryText,
            softWrap = false,
            maxLines = 1,
            style = MacType.body,
        )
        // The default empty lambda emits nothing, so spacedBy adds no trailing gap.
        trailing()
    }
}

@Composable
internal fun MenuEntry(
    label: String,
    isChecked: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                style = MacType.body,
                color = colors.primaryText,
            )
        },
        // Check mark only on the selected entry
        trailingIcon = if (isChecked) {
            {
                MacGlyph(
                    glyph = MacGlyphs.checkmark,
                    size = MacTokens.IconSize.md,
                    tint = colors.primaryText,
                )
            }
        } else {
            // Null, unlike an empty lambda, leaves the trailing slot out.
            null
        },
        onClick = onClick,
    )
}
