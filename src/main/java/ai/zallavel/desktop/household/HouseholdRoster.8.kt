package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Stacks a pane divider above a row of caller-supplied content.
@Composable
private fun PaneFooter(content: @Composable () -> Unit) {
    Column {
        // Placed before the Row, so the divider always draws above the footer items, even when
        // content emits nothing.
        PaneDivider()
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}
