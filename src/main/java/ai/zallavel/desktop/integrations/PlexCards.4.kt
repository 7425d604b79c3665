package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun PlexConnectAccountButton(
    isRequesting: Boolean,
    onClick: () -> Unit,
) {
    if (isRequesting) {
        // While a request runs, the spinner is overlaid on the plain button, inset by the compact
        // horizontal padding so it lands over the blank leading image slot.
        Box(contentAlignment = Alignment.CenterStart) {
            IntegrationPlainButton(
                title = "Connect account",
                onClick = onClick,
                leadingImage = PlexGlyphs.blank,
            )
            IntegrationSpinner(
                size = PlexCardTokens.miniSpinner,
                modifier = Modifier.padding(start = SolidButtonSize.Compact.horizontalPadding),
            )
        }
    } else {
        IntegrationPrimaryButton(
            title = "Connect account",
            onClick = onClick,
            size = SolidButtonSize.Compact,
        )
    }
}

@Composable
private fun PlexServerPicker(
    options: List<Pair<String, String>>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // Show a placeholder entry when the selected id is not among the options.
    val shown = if (options.any { it.first == selectedId }) {
        options
    } else {
        // The placeholder reuses selectedId, so the picker always has an entry matching its
        // selection. It goes first in the list.
        listOf(selectedId to "Select a server...") + options
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Server:",
            style = MacType.body,
            color = Mac.colors.secondaryText,
        )
        // Picking the already selected id, including the placeholder, never calls onSelect. The
        // filter lambda is remembered so it keeps its identity until selectedId or onSelect
        // changes.
        OrgoOptionPicker(
            options = shown,
            selected = selectedId,
            onSelect = remember(selectedId, onSelect) {
                { id: String -> if (id != selectedId) onSelect(id) }
            },
            modifier = Modifier.width(PlexCardTokens.serverPickerWidth),
        )
        // Takes the leftover width so the picker stays left-aligned.
        Spacer(
            Modifier.weight(1f, fill = false),
        )
    }
}
