package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.desktop.shell.LibrarySyncProtection

/**
 * Service-to-shell direction; bridgeSyncPollingCollect carries a dismissal back to the service.
 */
suspend fun bridgeSyncDismissedCollect(polling: StatusPollingService, sync: LibrarySyncProtection) =
    polling.librarySyncProtectionDismissedFlow.collect(BridgeSyncDismissedCollector(sync))
