package ai.zallavel.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Restarts [DesktopGraph.settingsSync] for each non-null user id and leaves
 * it stopped when the id is null.
 */
internal object SettingsSyncToggle : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Always stop first, so a changed user id gets a fresh start.
        DesktopGraph.settingsSync.stop()
        if (value != null) DesktopGraph.settingsSync.start()
    }
}
