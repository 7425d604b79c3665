package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// The ListsPanel composable shows a dropdown popup sized from its anchor
// and handles the Escape and Ctrl/Cmd+S keys.
@Composable
fun ListsPanel(
    onDismiss: () -> Unit,
    anchorWidth: Dp = ListsTokens.D200,
    width: Dp? = null,
    minWidth: Dp = ListsTokens.D200,
    maxHeight: Dp = HubSheetTokens.Dropdown.PanelMaxHeight,
    tint: PanelTint? = PanelTint.Normal,
    padding: Dp = MacTokens.Spacing.XsPlus,
    spacing: Dp = MacTokens.Spacing.Xxs,
    scrolls: Boolean = true,
    onSave: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    // Converts the gap to whole pixels and keys the placement on it, so the position provider is
    // rebuilt only when density changes the pixel gap.
    val gapPx = with(LocalDensity.current) { HubSheetTokens.Dropdown.Gap.roundToPx() }
    val placement = remember(gapPx) { ListsDropdownPlacement(gapPx) }
    // A focusable popup receives key events, which Escape and Ctrl/Cmd+S need.
    Popup(
        popupPositionProvider = placement,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        onKeyEvent = remember(onDismiss, onSave) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // Escape closes the panel.
                    onDismiss()
                    // Returning true consumes the key so it does not reach anything else.
                    true
                } else if (onSave != null && event.type == KeyEventType.KeyDown && event.key == Key.S &&
                    (event.isCtrlPressed || event.isMetaPressed)
                ) {
                    // Ctrl+S / Cmd+S saves when the panel supports it.
                    onSave()
                    true
                } else {
                    // Other keys pass through to the content, such as typing into fields.
                    false
                }
            }
        },
    ) {
        // A null tint uses the same background as Normal.
        val background = when (tint) {
            PanelTint.Normal, null -> colors.popover
            else -> colors.popoverTinted
        }
        // An explicit width wins. Otherwise the panel is at least as wide as the larger of
        // minWidth and anchorWidth, e.g. 200 and 260 give at least 260. Scrolling sits inside the
        // height cap, and padding scrolls with the content.
        Column(
            modifier = Modifier
                .then(
                    if (width != null) Modifier.width(width)
                    else Modifier.widthIn(min = maxOf(minWidth, anchorWidth))
                )
                .heightIn(max = maxHeight)
                .background(background)
                .then(if (scrolls) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) {
            content()
        }
    }
}
