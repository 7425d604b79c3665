package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator

/**
 * Suspends until the coordinator's undoLast finishes and returns its result.
 */
internal suspend fun undoLast(coordinator: RenamerCoordinator) = coordinator.undoLast()
