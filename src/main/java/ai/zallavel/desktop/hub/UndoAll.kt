package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator

/**
 * Suspends until the coordinator's undoAll finishes and returns its result.
 */
internal suspend fun undoAll(coordinator: RenamerCoordinator) = coordinator.undoAll()
