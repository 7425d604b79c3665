package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.LibrarySyncProtection
import kotlinx.coroutines.flow.FlowCollector

internal class BridgeSyncDismissedCollector(private val sync: LibrarySyncProtection) : FlowCollector<Boolean> {
    /**
     * Copies both true and false, so the shell flag mirrors the service.
     */
    override suspend fun emit(value: Boolean) { sync.dismissed = value }
}
