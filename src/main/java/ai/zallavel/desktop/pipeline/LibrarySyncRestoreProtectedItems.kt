package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.polling.restoreProtectedItemsToServers

/** Restores the protected items to the servers through [service]. */
internal suspend fun restoreLibrarySyncProtectedItems(service: StatusPollingService) =
    restoreProtectedItemsToServers(service)
