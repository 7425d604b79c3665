package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// Settings — minimum availability + sync mode.

@Composable
private fun SettingsRows(
    state: TrashWizardState,
    change: (() -> Unit) -> Unit,
) {
    TrashControlRow(
        "Minimum availability",
        "When a release becomes grabbable. Released is the safe default.",
    ) {
        // Picking the option that is already selected never calls change, so no change is reported
        // when nothing differs.
        TrashOptionPicker(
            selection = state.minimumAvailability,
            options = TrashMinimumAvailability.entries.map { it to it.displayName },
            onSelect = { choice ->
                if (choice != state.minimumAvailability) change { state.minimumAvailability = choice }
            },
        )
    }
    TrashControlRow(
        "Sync mode",
        "Auto pushes the matching Custom Formats on a schedule. Manual only publishes when you say so.",
    ) {
        TrashSyncModePicker(
            mode = state.syncMode,
            onSelect = { mode -> if (mode != state.syncMode) change { state.syncMode = mode } },
        )
    }
}

// Generic dropdown — a field that opens a popup menu of options, anchored below the field.
@Composable
private fun <T> TrashOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    val theme = macColors()
    var isOpen by remember { mutableStateOf(false) }
    // This is written by onSizeChanged and read as the popup's vertical offset.
    var fieldHeight by remember { mutableIntStateOf(0) }
    Box {
        // A selection that is not among the options shows an empty label.
        TrashOptionField(
            label = options.firstOrNull { it.first == selection }?.second ?: "",
            onClick = { isOpen = true },
            modifier =
                Modifier.onSizeChanged { size ->
                    fieldHeight = size.height
                },
        )
        if (isOpen) {
            // The popup is offset by the measured field height so the menu opens directly below
            // the field. Before the first measurement the offset is 0, so the menu would cover the
            // field.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, fieldHeight),
                onDismissRequest = { isOpen = false },
                properties = PopupProperties(focusable = true),
            ) {
                val panelShape = RoundedCornerShape(MacTokens.Corner.smPlus)
                // Modifier order matters here. The shadow comes before clip so it is not cut off.
                // Clip comes before the backgrounds so both layers, with the tint drawn over
                // menuSurface, keep the rounded corners. The height cap before verticalScroll
                // makes long option lists scroll inside the panel.
                Column(
                    modifier =
                        Modifier
                            .widthIn(min = WizardTokens.dropdownMinWidth)
                            .heightIn(max = WizardTokens.dropdownMaxHeight)
                            .macShadow(
                                theme.shadow,
                                MacTokens.Shadow.radius,
                                MacTokens.Shadow.y,
                                panelShape,
                            ).clip(panelShape)
                            .background(theme.menuSurface)
                            .background(panelTint(theme))
                            .border(MacTokens.Border.thin, theme.wash(0.20f), panelShape)
                            .verticalScroll(rememberScrollState())
                            .padding(MacTokens.Spacing.xsPlus),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    options.forEach { (value, label) ->
                        val isSelected = value == selection
                        // Every row closes the menu after reporting, even for the current value.
                        // Filtering out repeat choices is left to the caller.
                        TrashOptionRow(
                            label = label,
                            isSelected = isSelected,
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
}
