package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator

/**
 * Suspends until the coordinator's redo finishes and returns its result.
 */
internal suspend fun redo(coordinator: RenamerCoordinator) = coordinator.redo()
