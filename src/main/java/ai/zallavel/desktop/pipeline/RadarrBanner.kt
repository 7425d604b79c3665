package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.desktop.shell.LibrarySyncProtection

class RadarrBanner(private val addonStatus: StatusPollingService, private val syncProtection: LibrarySyncProtection) {
    suspend fun run() {
        // Each value from the flow is copied to syncProtection.radarr; run suspends until the flow
        // completes.
        addonStatus.radarrProtectionActiveFlow.collect { syncProtection.radarr = it }
    }
}
