package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// A titled toggle row, a folder well that shows either the chosen directory or an empty state,
// and an optional nested section that animates in and out while the setting is enabled.
@Composable
private fun OrganizationSettingRow(
    title: String,
    description: String,
    isEnabled: Boolean,
    setEnabled: (Boolean) -> Unit,
    directoryPath: String?,
    onSelect: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    nested: (@Composable () -> Unit)? = null,
) {
    val colors = Mac.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Keyed on the path and both callbacks so the toggle handler is rebuilt when any of them
        // changes. Otherwise it would keep calling with a stale path or callback.
        val handleToggleChanged = remember(directoryPath, onSelect, setEnabled) {
            { enabled: Boolean ->
                organizationSettingToggle(directoryPath, onSelect, setEnabled, enabled)
            }
        }
        val rowContent: @Composable RowScope.() -> Unit =
            { organizationSettingRowContent(colors, title, description, this) }
        OrgoToggleRow(isEnabled = isEnabled, onToggleChanged = handleToggleChanged, leading = rowContent)
        // A null path selects the empty-state well. Only that branch receives isEnabled; the
        // selected well renders the same whether or not the setting is on.
        if (directoryPath != null) {
            val wellContent: @Composable RowScope.() -> Unit =
                { organizationFolderWellSelected(directoryPath, onSelect, title, onClear, this) }
            FolderWell(leading = wellContent)
        } else {
            val emptyContent: @Composable RowScope.() -> Unit =
                { organizationFolderWellEmpty(isEnabled, title, colors, onSelect, this) }
            FolderWell(leading = emptyContent)
        }
        // Without a nested section nothing is rendered here. With one, it expands and fades in
        // while enabled and shrinks out when disabled.
        if (nested != null) {
            AnimatedVisibility(
                visible = isEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                organizationNestedContent(nested, this)
            }
        }
    }
}
