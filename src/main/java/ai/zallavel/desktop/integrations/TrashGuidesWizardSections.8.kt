package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Lays out the trash guide settings rows for the selected server type.
@Composable
private fun SettingsRows(state: TrashWizardState, change: (() -> Unit) -> Unit) {
    val name = state.serverType.displayName
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), horizontalAlignment = Alignment.Start) {
        TrashControlRow("Preferred quality", state.qualityTier.description) {
            FewOptionSelector(state.qualityTier, { it.settingsLabel }, {
                // Every edit is handed to change as a lambda rather than assigned directly, so the
                // caller decides when and how the mutation runs.
                change { state.qualityTier = it }
            })
        }
        // Sonarr gets two extra rows and Radarr one; any other server type shows only quality and
        // sync mode.
        if (state.serverType == ArrServerType.SONARR) {
            SettingsRowDivider()
            TrashControlRow("Anime audio", state.animePreference.description) {
                FewOptionSelector(state.animePreference, { it.settingsLabel }, {
                    change { state.animePreference = it }
                })
            }
            SettingsRowDivider()
            TrashControlRow("Which episodes", state.monitorType.description) {
                FewOptionSelector(state.monitorType, { it.settingsLabel }, {
                    // canToggleSeason is reassigned from monitorSpecials inside the same change
                    // call, so it is refreshed only when the episode choice changes.
                    change { state.monitorType = it; state.canToggleSeason = state.monitorSpecials }
                })
            }
        }
        if (state.serverType == ArrServerType.RADARR) {
            SettingsRowDivider()
            TrashControlRow("When to start looking", state.minimumAvailability.description) {
                FewOptionSelector(state.minimumAvailability, { it.settingsLabel }, {
                    change { state.minimumAvailability = it }
                })
            }
        }
        SettingsRowDivider()
        // The server's display name is passed in so the description can mention it.
        TrashControlRow("Sync mode", state.syncMode.description(name)) {
            MacDropdown(state.syncMode, SyncMode.entries, { it.settingsLabel }, { change { state.syncMode = it } }, label = "Sync mode", modifier = Modifier.fillMaxWidth())
        }
    }
}
