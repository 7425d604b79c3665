package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import kotlinx.coroutines.flow.FlowCollector

// Only a dismissal is forwarded back to the polling service; un-dismissing is ignored.
internal class BridgeSyncPollingCollector(private val polling: StatusPollingService) : FlowCollector<Boolean> {
    /**
     * snapshotFlow skips repeated values, so this runs once per false-to-true change.
     */
    override suspend fun emit(value: Boolean) { if (value) polling.librarySyncProtectionDismissed = true }
}
