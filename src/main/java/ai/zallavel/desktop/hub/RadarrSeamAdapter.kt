package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.rename.RadarrServiceSeam
import ai.zallavel.core.rename.RenameRadarrConnection
import ai.zallavel.core.rename.RenameRadarrHistoryMovieMatch
import ai.zallavel.core.rename.RenameRadarrHistoryRecord
import ai.zallavel.core.rename.RenameRadarrParseResult
import ai.zallavel.desktop.DesktopGraph
import java.time.Instant

/**
 * Implements [RadarrServiceSeam] by delegating to the desktop [RadarrService],
 * passing the real connection records ([HubPipelineAdapters.real]) and
 * translating the results back into the seam's types.
 */
internal class RadarrSeamAdapter : RadarrServiceSeam {
    /**
     * A getter rather than a stored field, so every call reads whatever service DesktopGraph holds
     * at that moment.
     */
    private val service: RadarrService get() = DesktopGraph.radarr

    /**
     * Only movieId, eventType and sourceTitle are carried into each record; order is kept, and an
     * empty history gives an empty list.
     */
    override suspend fun fetchHistory(
        connection: RenameRadarrConnection,
        since: Instant,
    ): List<RenameRadarrHistoryRecord> =
        service.fetchHistory(with(HubPipelineAdapters) { connection.real() }, since).map { r ->
            HubPipelineAdapters.RadarrHistory(
                movieId = r.movieId,
                eventType = r.eventType,
                sourceTitle = r.sourceTitle,
            )
        }

    /**
     * A null result stays null, so a missing match reaches the seam unchanged.
     */
    override suspend fun findMovieInHistory(
        filename: String,
        movieId: Int,
        connection: RenameRadarrConnection,
    ): RenameRadarrHistoryMovieMatch? =
        service.findMovieInHistory(filename, movieId, with(HubPipelineAdapters) { connection.real() })?.let { m ->
            HubPipelineAdapters.RadarrHistoryMatch(m.title, m.year, m.downloadId)
        }

    /**
     * A null parse passes through as null.
     */
    override suspend fun parseTitle(
        filename: String,
        connection: RenameRadarrConnection,
    ): RenameRadarrParseResult? =
        service.parseTitle(filename, with(HubPipelineAdapters) { connection.real() })?.let { p ->
            HubPipelineAdapters.RadarrParse(p.movieTitle, p.year)
        }
}
