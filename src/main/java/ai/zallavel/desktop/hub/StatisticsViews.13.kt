package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.opacity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Each pair in options maps a value to its display label. onSelect fires only when a row is
 * clicked, never on open or dismiss.
 */
@Composable
private fun <T> OrgoOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    title: String,
    glyph: ImageVector,
    accessibilityLabel: String,
) {
    val mac = Mac.colors
    var isOpen by remember { mutableStateOf(false) }
    // Stays 0 until the field is first laid out, so the popup width relies on the minimum-width
    // floor until then.
    var fieldWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // One interaction source drives both hover and the click target.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Keeps the field highlighted while the popup is open, even after the pointer leaves the
    // field.
    val hot = hovered || isOpen
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    val fieldFill by animateColorAsState(
        mac.cardBackgroundElevated.opacity(if (hot) 1f else 0.8f),
        tween(100, easing = EaseOut),
        label = "dropdownFill",
    )
    val borderColor by animateColorAsState(
        mac.primaryText.opacity(if (hot) 0.55f else 0.30f),
        tween(100, easing = EaseOut),
        label = "dropdownEdge",
    )
    // Selection is matched by equality, and the first matching pair wins if values repeat. When
    // nothing matches, including an empty options list, the field shows "Select..." instead of
    // failing.
    val currentValue = options.firstOrNull { it.first == selection }?.second ?: "Select..."

    Box(contentAlignment = Alignment.TopStart) {
        // Closed field: icon + "title: value" + chevron. Whole field is the target.
        Row(
            modifier = Modifier
                .onGloballyPositioned { fieldWidthPx = it.size.width }
                .heightIn(min = HubSheetTokens.Dimension.d32)
                .background(fieldFill, shape)
                .border(MacTokens.Border.base, borderColor, shape)
                .hoverable(hover)
                .clickable(interactionSource = hover, indication = null) { isOpen = !isOpen }
                .semantics { role = Role.Button; contentDescription = accessibilityLabel }
                .padding(horizontal = MacTokens.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hidden from accessibility because the row's contentDescription already labels the
            // whole control.
            MacGlyph(glyph, MacTokens.IconSize.smPlus, mac.primaryText, Modifier.semantics { invisibleToUser() })
            Text(
                text = "$title: $currentValue",
                color = mac.primaryText,
                maxLines = 1,
                style = HubSheetType.body,
            )
            // Flips 180 degrees while open so the chevron points up. The flip is not animated.
            MacGlyph(
                MacGlyphs.chevronDown,
                MacTokens.IconSize.xs,
                mac.primaryText,
                Modifier.rotate(if (isOpen) 180f else 0f),
            )
        }

        // Anchored popup list. Tap-outside and Escape close it.
        if (isOpen) {
            // Popups position in raw pixels, so the gap is converted from dp.
            val gapPx = with(density) { HubSheetTokens.Dropdown.gap.roundToPx() }
            // Keyed on gapPx so the placement is rebuilt when a density change alters the pixel
            // gap.
            val anchor = remember(gapPx) { DropdownPlacement(gapPx) }
            // A focusable popup receives key events, which the Escape handler below depends on.
            Popup(
                popupPositionProvider = anchor,
                onDismissRequest = { isOpen = false },
                properties = PopupProperties(focusable = true),
                onKeyEvent = {
                    if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                        isOpen = false
                        // Returning true consumes Escape so it does not travel further once the
                        // popup has closed.
                        true
                    } else {
                        // Other keys are left unconsumed so they keep their normal handling.
                        false
                    }
                },
            ) {
                val popupShape = RoundedCornerShape(MacTokens.Corner.base)
                Column(
                    modifier = Modifier
                        // Mirror the field's measured width (converted px -> dp) so the
                        // popup aligns cleanly, with a floor as a safety net.
                        .width(with(density) { fieldWidthPx.toDp() }.coerceAtLeast(HubSheetTokens.Dropdown.minWidth))
                        .background(mac.cardBackgroundElevated.opacity(MacTokens.Opacity.hint), popupShape)
                        .border(MacTokens.Border.base, mac.primaryText.opacity(HubSheetTokens.Opacity.edge), popupShape)
                        .padding(MacTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Padding.menuRowGap),
                ) {
                    // Rows follow the order of options. A row counts as selected by the same
                    // equality used for the field text. Clicking a row reports the value first and
                    // then closes the popup.
                    options.forEach { (value, label) ->
                        MacMenuRow(
                            label = label,
                            selected = value == selection,
                            showTrailing = true,
                            onClick = {
                                onSelect(value)
                                isOpen = false
                            },
                            horizontalPadding = MacTokens.Padding.menuItemHorizontal,
                            verticalPadding = MacTokens.Padding.menuItemVertical,
                        )
                    }
                }
            }
        }
    }
}
