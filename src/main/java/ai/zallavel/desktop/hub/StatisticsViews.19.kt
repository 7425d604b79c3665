package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.LocalMacPalette
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

/**
 * A search field whose text belongs to the caller. Every edit, including the clear button, goes
 * through onTextChange.
 */
@Composable
private fun OrgoSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalMacPalette.current
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = text,
            onValueChange = { new ->
                // Line breaks (e.g. from pasted text) become spaces so the query stays on one line.
                onTextChange(
                    if (new.any { it == '\n' || it == '\r' }) {
                        // Each line break becomes one space, so the length never changes and
                        // "a\r\nb" becomes "a  b" with two spaces.
                        new.map { if (it == '\n' || it == '\r') ' ' else it }.joinToString("")
                    } else {
                        new
                    },
                )
            },
            singleLine = true,
            textStyle = HubSheetType.title3.copy(color = colors.primaryText),
            cursorBrush = SolidColor(HubSheetColors.searchText(colors)),
            modifier =
                Modifier
                    .weight(1f)
                    .semantics { contentDescription = accessibilityLabel },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the text is empty. inner() is drawn after
                    // it, so the cursor sits on top.
                    if (text.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = HubSheetType.title3,
                            color = HubSheetColors.placeholder(colors),
                            maxLines = 1,
                        )
                    }
                    inner()
                }
            },
        )
        // The clear button appears only when there is text to clear. It sends an empty string
        // through the same callback used for edits.
        if (text.isNotEmpty()) {
            Text(
                text = "\u00D7",
                modifier =
                    Modifier
                        .clickable { onTextChange("") }
                        .semantics { contentDescription = "Clear search" },
                style = HubSheetType.title3,
                color = HubSheetColors.placeholder(colors),
            )
        }
    }
}

/**
 * A drop-down picker whose open state belongs to the caller. The picker only reports toggles,
 * dismissals and choices through onOpenChange and onSelect.
 */
@Composable
private fun OrgoOptionPicker(
    label: String,
    valueText: String,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    options: List<String>,
    onSelect: (String) -> Unit,
    s: SteadyUiScale,
    colors: MacPalette,
    accessibilityLabel: String,
    dropdownAlignOffset: DpOffset,
    optionLabel: (String) -> String = { it },
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    // This stays 0 until the row is first laid out. If the menu opens before that, it gets 0.dp
    // width.
    var fieldWidthPx by remember { mutableStateOf(0) }
    // The dropdown takes the measured width of the field it opens from.
    val dropdownWidthDp =
        if (fieldWidthPx <= 0) {
            0.dp
        } else {
            with(LocalDensity.current) { fieldWidthPx.toDp() }
        }
    // The panel height is capped by both the token maximum and the scaled mini height. The minimum
    // is clamped to this cap so that min never exceeds max.
    val miniMax =
        HubSheetTokens.searchDropdownMaxOuterDp
            .coerceAtMost(s.x(HubSheetTokens.miniDropdownMaxHeight))
    Box(modifier = modifier) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { fieldWidthPx = it.size.width }
                    .clickable(interactionSource = interaction, indication = null) { onOpenChange(!open) }
                    .semantics { contentDescription = accessibilityLabel },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = valueText,
                modifier = Modifier.weight(1f),
                style = HubSheetType.title3,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                color = colors.primaryText,
            )
            // The arrow is decorative. The row's contentDescription already names the control.
            Text(
                text = "\u25BE",
                modifier = Modifier.semantics { hideFromAccessibility() },
                style = HubSheetType.title3,
                color = HubSheetColors.placeholder(colors),
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { onOpenChange(false) },
            modifier =
                Modifier
                    .width(dropdownWidthDp)
                    .heightIn(
                        min = HubSheetTokens.searchDropdownMinOuterDp.coerceAtMost(miniMax),
                        max = miniMax,
                    )
                    .hubSheetLiquidGlassPopover(
                        shape = RoundedCornerShape(HubSheetTokens.searchDropdownPanelCorner),
                        fillColor = colors.popoverFill,
                        haloWidth = 22.dp,
                    ),
            offset = dropdownAlignOffset,
            properties =
                PopupProperties(
                    focusable = true,
                    dismissOnClickOutside = true,
                ),
        ) {
            options.forEach { opt ->
                val selected = opt == valueText
                DropdownMenuItem(
                    contentPadding = PaddingValues(start = s.x(10.dp), top = 2.dp, end = s.x(4.dp), bottom = 2.dp),
                    modifier =
                        Modifier
                            .hubPointerCursor()
                            .height(HubSheetTokens.popoverRowHeightTall)
                            .semantics(mergeDescendants = true) {
                                // The row announces only "label, option". The clearAndSetSemantics
                                // that follows drops the inner Text's own semantics so the option
                                // is not read twice.
                                contentDescription = "$label, ${optionLabel(opt)}"
                            }
                            .clearAndSetSemantics {}
                            .then(
                                if (selected) {
                                    // A selected row uses white at 18% alpha on dark palettes and
                                    // the palette's row hover fill otherwise.
                                    Modifier.background(
                                        if (colors.isDark) Color.White.copy(alpha = 0.18f) else colors.rowHoverFill,
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                    text = {
                        Text(
                            text = optionLabel(opt),
                            modifier = Modifier.fillMaxWidth(),
                            style = HubSheetSearchChrome.searchDropdownRowLabelStyle,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            color = colors.primaryText,
                        )
                    },
                    onClick = {
                        onOpenChange(false)
                        onSelect(opt)
                    },
                )
            }
        }
    }
}
