package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.components.ActorDestination

/**
 * Sealed, so a when over routes must cover all four kinds without an else branch.
 */
sealed class MacDetailRoute {
    data class Title(val result: TMDBSearchResult) : MacDetailRoute()
    data class Request(val item: WatchlistItem) : MacDetailRoute()
    data class Season(val season: MacSeasonRoute) : MacDetailRoute()
    data class Actor(val actor: ActorDestination) : MacDetailRoute()
}
