package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.desktop.shell.LibrarySyncProtection
import androidx.compose.runtime.snapshotFlow

/**
 * snapshotFlow emits the current flag first, so an existing dismissal is forwarded at start.
 */
suspend fun bridgeSyncPollingCollect(sync: LibrarySyncProtection, polling: StatusPollingService) =
    snapshotFlow { sync.dismissed }.collect(BridgeSyncPollingCollector(polling))
