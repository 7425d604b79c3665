package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RematchIndex
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * Only the item's id and the chosen match reach the coordinator.
 */
suspend fun acceptRematchItem(coordinator: RenamerCoordinator, item: RematchIndex, selectedMatch: TMDBSearchResult) {
    coordinator.acceptRematch(item.id, selectedMatch)
}
