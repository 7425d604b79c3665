package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.dropdownPanelGlass
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.window.PopupProperties

@Composable
private fun <T> OrgoOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    title: String,
    glyph: ImageVector,
    accessibilityLabel: String,
) {
    val colors = HubSheetTokens.colors
    var isOpen by remember { mutableStateOf(false) }
    // Stays 0 until the field is first measured, so a menu opened before then falls back to
    // panelMinWidth alone. It is stored in pixels and converted with the current density where the
    // panel width is set.
    var fieldWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // Shows the label of the first option whose value equals selection. If no option matches, or
    // options is empty, the title is shown instead.
    OrgoPickerField(
        text = options.firstOrNull { it.first == selection }?.second ?: title,
        textStyle = HubSheetType.bodyAction,
        textColor = colors.primaryText,
        placeholderColor = colors.primaryText,
        accessibilityLabel = accessibilityLabel,
        onClick = { isOpen = true },
        modifier = Modifier.onSizeChanged { fieldWidthPx = it.width },
        trailing = {
            Icon(glyph, contentDescription = null, tint = colors.secondaryText, modifier = Modifier.size(MacTokens.IconSize.md))
        },
    )

    // The menu's own container is transparent and has no elevation, so only the glass panel drawn
    // inside it is visible.
    DropdownMenu(
        expanded = isOpen,
        onDismissRequest = { isOpen = false },
        containerColor = Color.Transparent,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
        properties = PopupProperties(focusable = true),
        offset = DpOffset(0.dp, HubSheetTokens.Dropdown.panelVerticalOffset),
    ) {
        Box {
            // One shape is shared by the clip, the glass fill and the border, so all three follow
            // the same corners.
            val panelShape = RoundedCornerShape(HubSheetTokens.Dropdown.cornerRadius)
            // The panel is at least as wide as the field that opened it.
            Column(
                Modifier
                    .widthIn(min = max(HubSheetTokens.Dropdown.panelMinWidth, with(density) { fieldWidthPx.toDp() }))
                    .heightIn(max = HubSheetTokens.Dropdown.panelMaxHeight)
                    .width(IntrinsicSize.Max)
                    .clip(panelShape)
                    .dropdownPanelGlass(colors, panelShape)
                    .border(MacTokens.Border.base, colors.onDark(0.15f), panelShape)
                    .verticalScroll(rememberScrollState())
                    .padding(HubSheetTokens.Dropdown.panelPadding),
                verticalArrangement = Arrangement.spacedBy(HubSheetTokens.Dropdown.rowSpacing),
            ) {
                // Each row is compared against selection on its own, so duplicate values mark
                // several rows as selected. onSelect runs before the menu closes.
                options.forEach { (value, label) ->
                    OrgoOptionRow(
                        label = label,
                        isSelected = value == selection,
                        onClick = {
                            onSelect(value)
                            isOpen = false
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun OrgoOptionRow(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = HubSheetTokens.colors
    // The same interaction source drives both the hover state and the click. With indication set
    // to null, the background color is the only hover or press feedback.
    val interaction = remember { MutableInteractionSource() }
    val hover by interaction.collectIsHoveredAsState()
    val background =
        when {
            // Selection wins over hover, so a selected row keeps its stronger tint while the
            // pointer is over it.
            isSelected -> colors.accent.copy(alpha = 0.25f)
            hover -> colors.accent.copy(alpha = 0.15f)
            else -> Color.Transparent
        }
    val foreground = if (isSelected) colors.accent else colors.secondaryText
    // The selected check glyph is decorative, so it carries no content description.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = HubSheetTokens.Dropdown.rowHeight)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(background)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .semantics { selected = isSelected }
            .padding(horizontal = HubSheetTokens.Dropdown.rowHorizontalPadding, vertical = HubSheetTokens.Dropdown.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the label take the remaining width, which pushes the check icon to the
        // trailing edge.
        Text(label, color = foreground, style = HubSheetType.body, modifier = Modifier.weight(1f))
        if (isSelected) {
            Icon(MaterialSymbols.Check, contentDescription = null, tint = colors.accent, modifier = Modifier.size(HubSheetTokens.Dimension.rowIcon))
        }
    }
}

/**
 * Wraps content so that hovering over it shows text in a bubble that is at most d400 wide.
 */
@Composable
private fun HelpTooltip(
    text: String,
    content: @Composable () -> Unit,
) {
    val colors = HubSheetTokens.colors
    // The tooltip lambda is rebuilt only when the text or these two colors change. Other token
    // values are read inside it but are not keys.
    val tooltip =
        remember(text, colors.menuSurface, colors.primaryText) {
            @Composable {
                Text(
                    text = text,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(MacTokens.Corner.sm))
                            .background(colors.menuSurface)
                            .widthIn(max = HubSheetTokens.Dimension.d400)
                            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
                    color = colors.primaryText,
                    style = HubSheetType.caption,
                )
            }
        }
    TooltipArea(tooltip = tooltip, content = content)
}
