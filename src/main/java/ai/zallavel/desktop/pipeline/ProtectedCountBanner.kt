package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.desktop.shell.LibrarySyncProtection

class ProtectedCountBanner(private val addonStatus: StatusPollingService, private val syncProtection: LibrarySyncProtection) {
    suspend fun run() {
        // Each count from the flow is copied to protectedItemCount; run suspends until the flow
        // completes.
        addonStatus.protectedItemCountFlow.collect { syncProtection.protectedItemCount = it }
    }
}
