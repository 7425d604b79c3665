package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.polling.removeProtectedItems

/** Removes the protected items through [service]. */
internal suspend fun removeLibrarySyncProtectedItems(service: StatusPollingService) =
    removeProtectedItems(service)
