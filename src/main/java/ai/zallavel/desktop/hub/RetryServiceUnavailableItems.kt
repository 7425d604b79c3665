package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator

/**
 * Which items are retried is decided by the coordinator, not here.
 */
suspend fun retryServiceUnavailableItems(coordinator: RenamerCoordinator) {
    coordinator.retryServiceUnavailableItems()
}
