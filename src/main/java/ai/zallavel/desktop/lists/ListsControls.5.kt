package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.HubSheetTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity

/**
 * A presentation-only single-select dropdown for the Lists header.
 * The consumer owns [selection] state; picking an option calls [onSelect]
 * and closes the panel. The field shows the label of the selected option,
 * or "Select…" when no option matches.
 */
@Composable
fun <T> ListsOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    // Optional leading glyph for the field.
    glyph: ImageVector? = null,
) {
    // Open state lives here, not in the consumer, so it resets whenever the picker leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    // Stays 0 until the field's first layout pass. The field has to be laid out before it can be
    // clicked, so the panel opens with the measured width.
    var fieldWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Matching uses ==. With duplicate values the first pair's label wins, and an empty or
        // non-matching list shows "Select…".
        val label = options.firstOrNull { it.first == selection }?.second ?: "Select…"
        ListsDropdownField(
            label = label,
            expanded = open,
            onClick = { open = !open },
            accessibilityLabel = accessibilityLabel,
            // The field is the trigger; measure it so the anchored panel can
            // take its width.
            modifier = Modifier.onGloballyPositioned { fieldWidthPx = it.size.width },
            glyph = glyph,
        )
        if (open) {
            ListsPanel(
                onDismiss = { open = false },
                // The panel width is the measured width of the field.
                widthDp = with(density) { fieldWidthPx.toDp() },
                minWidthDp = HubSheetTokens.Dropdown.panelMinWidth,
            ) {
                // Uses the same == test as the label, so every option equal to the selection is
                // marked selected.
                options.forEach { (value, text) ->
                    ListsPanelRow(
                        label = text,
                        selected = value == selection,
                        onClick = {
                            onSelect(value)
                            open = false
                        },
                    )
                }
            }
        }
    }
}
