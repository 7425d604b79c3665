package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.CoordinatorRadarrConnection
import ai.zallavel.core.rename.CoordinatorRadarrServiceSeam
import ai.zallavel.desktop.DesktopGraph

/**
 * [CoordinatorRadarrServiceSeam] adapter. Delegates to [DesktopGraph.radarr]
 * over the real Radarr connection.
 */
internal class CoordinatorRadarrServiceAdapter : CoordinatorRadarrServiceSeam {
    /**
     * Every call converts the connection afresh, so nothing converted is kept between calls.
     */
    override suspend fun blocklistAndSearch(
        tmdbId: Int,
        connection: CoordinatorRadarrConnection,
    ): Boolean =
        DesktopGraph.radarr.blocklistAndSearch(tmdbId, with(HubPipelineAdapters) { connection.real() })

    /**
     * Any non-null status counts as held; the status contents are not inspected.
     */
    override suspend fun holdsMovie(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean =
        DesktopGraph.radarr.fetchMovieStatus(tmdbId, with(HubPipelineAdapters) { connection.real() }) != null

    override suspend fun unmonitorMovie(radarrId: Int, connection: CoordinatorRadarrConnection) {
        DesktopGraph.radarr.unmonitorMovie(radarrId, with(HubPipelineAdapters) { connection.real() })
    }
}
