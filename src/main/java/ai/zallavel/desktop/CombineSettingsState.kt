package ai.zallavel.desktop

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.SettingsSeams

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Combines the settings-sync flag, re-read on every [SettingsStore.revision] bump, with the
 * signed-in user of the account state; [resolveSignedInUser] mirrors sign-in into [SettingsSeams]
 * and picks the user to sync for, and each distinct result goes to [SettingsSyncToggle].
 */
suspend fun combineSettingsState(
    settingsStore: SettingsStore,
    account: AccountModel,
    seams: SettingsSeams,
) {
    // Each revision bump re-reads the flag; the revision value itself is ignored.
    val syncEnabled = ICloudSyncFlow(settingsStore.revision, settingsStore)
    // Folds the account state down to the signed-in user id, null when signed out.
    val signedInUser = object : Flow<String?> {
        // Cold flow: every collector starts its own collection of account.state.
        override suspend fun collect(collector: FlowCollector<String?>) {
            account.state.collect(SignedInUserMapper(collector))
        }
    }
    // Nothing is emitted until both flows have emitted once; equal results are dropped before
    // reaching the sink.
    combine(syncEnabled, signedInUser) { on, userId -> resolveSignedInUser(on, userId, seams) }
        .distinctUntilChanged()
        .collect(SettingsSyncToggle)
}
