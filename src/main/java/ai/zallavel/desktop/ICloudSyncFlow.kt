package ai.zallavel.desktop

import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the iCloud-sync flag from [settingsStore] each time [source]
 * signals a settings change.
 */
class ICloudSyncFlow(
    private val source: Flow<Long>,
    private val settingsStore: SettingsStore,
) : Flow<Boolean> {
    /**
     * Each collect subscribes to source anew, and an unchanged flag is still re-emitted.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            ICloudSyncMapper(collector, settingsStore),
        )
    }
}
