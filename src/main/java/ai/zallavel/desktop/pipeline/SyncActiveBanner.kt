package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.desktop.shell.LibrarySyncProtection

class SyncActiveBanner(private val addonStatus: StatusPollingService, private val syncProtection: LibrarySyncProtection) {
    suspend fun run() {
        // Each value from the flow is copied to syncProtection.active; run suspends until the flow
        // completes.
        addonStatus.librarySyncProtectionActiveFlow.collect { syncProtection.active = it }
    }
}
