package ai.zallavel.desktop

import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each settings-change signal to the current iCloud-sync flag.
 */
internal class ICloudSyncMapper(
    private val downstream: FlowCollector<Boolean>,
    private val settingsStore: SettingsStore,
) : FlowCollector<Long> {
    /**
     * The Long value is ignored; the flag is read from the store at emit time.
     */
    override suspend fun emit(value: Long) {
        downstream.emit(settingsStore.iCloudSyncEnabled)
    }
}
