package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Destructive data actions, each guarded by an inline confirmation.
@Composable
private fun DataResetSection(store: StatisticsStore, modifier: Modifier = Modifier) {
    val c = Mac.colors
    // Collecting the flow as state makes the count recompose whenever the store publishes a new
    // history, such as after a clear.
    val renames by store.renameHistory.collectAsState()
    // Each action keeps its own flag, so opening one confirmation leaves the other closed. Both
    // flags start false on first composition.
    var clearHistoryOpen by remember { mutableStateOf(false) }
    var resetStatsOpen by remember { mutableStateOf(false) }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
        SectionHeading("Data Management")
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.lg))
                .background(c.cardBackground)
                .padding(MacTokens.Spacing.base),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // The row's button only sets the flag. The store call runs only from onConfirm, so
            // nothing is removed until the user confirms.
            InlineConfirmation(
                isPresented = clearHistoryOpen,
                onDismiss = { clearHistoryOpen = false },
                message = "Clear rename history? Every entry is permanently removed. Undo and redo are not affected.",
                confirm = "Clear History",
                onConfirm = { store.clearRenameHistory() },
            ) {
                // The count covers past entries plus the current one when it is set. For example,
                // 3 history entries and a current entry show "4 entries". A null history shows 0.
                val renameCount = renames?.let { h ->
                    h.history.size + (if (h.current != null) 1 else 0)
                } ?: 0
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OrgoIcon("clock.arrow.circlepath", 14f, Mac.colors.tertiaryLabel)
                    Text("Clear Rename History", modifier = Modifier.weight(1f), style = MacTokens.Font.bodyMedium, color = Mac.colors.label)
                    Text("$renameCount entries", style = MacTokens.Font.caption, color = Mac.colors.tertiaryLabel)
                    GhostButton("Clear…", onClick = { clearHistoryOpen = true })
                }
            }
            SettingsRowDivider()
            // This follows the same pattern: "Reset…" opens the prompt, and resetStatisticsOnly
            // runs only when confirmed.
            InlineConfirmation(
                isPresented = resetStatsOpen,
                onDismiss = { resetStatsOpen = false },
                message = "Reset statistics? Every usage statistic goes back to zero. Your settings and rename history are not affected.",
                confirm = "Reset",
                onConfirm = { store.resetStatisticsOnly() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OrgoIcon("arrow.counterclockwise", 14f, Mac.colors.tertiaryLabel)
                    Text("Reset Statistics", modifier = Modifier.weight(1f), style = MacTokens.Font.bodyMedium, color = Mac.colors.label)
                    GhostButton("Reset…", onClick = { resetStatsOpen = true })
                }
            }
        }
    }
}
