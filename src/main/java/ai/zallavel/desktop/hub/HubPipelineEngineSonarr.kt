package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.rename.RenameSonarrConnection
import ai.zallavel.core.rename.RenameSonarrFullEpisode
import ai.zallavel.core.rename.RenameSonarrHistoryEpisodeMatch
import ai.zallavel.core.rename.RenameSonarrHistoryRecord
import ai.zallavel.core.rename.RenameSonarrParseResult
import ai.zallavel.core.rename.SonarrServiceSeam
import ai.zallavel.desktop.DesktopGraph
import java.time.Instant

/**
 * Sonarr seam for the Hub pipeline engine — thin delegate to the
 * [SonarrService] via [HubPipelineAdapters.real].
 */
internal class HubPipelineEngineSonarr : SonarrServiceSeam {

    /**
     * A getter rather than a stored value, so DesktopGraph.sonarr is read again on every call and
     * a replaced service is picked up.
     */
    private val service: SonarrService get() = DesktopGraph.sonarr

    override suspend fun fetchHistory(
        connection: RenameSonarrConnection,
        since: Instant,
    ): List<RenameSonarrHistoryRecord> =
        service.fetchHistory(with(HubPipelineAdapters) { connection.real() }, since).map {
            // Only series id, event type and source title cross the seam; record order from the
            // service is kept.
            HubPipelineAdapters.SonarrHistory(it.seriesId, it.eventType, it.sourceTitle)
        }

    override suspend fun fetchEpisodes(
        seriesId: Int,
        connection: RenameSonarrConnection,
    ): List<RenameSonarrFullEpisode> =
        service.fetchEpisodes(seriesId, with(HubPipelineAdapters) { connection.real() }).map {
            HubPipelineAdapters.SonarrEpisode(
                it.seasonNumber, it.episodeNumber, it.absoluteEpisodeNumber, it.title, it.airDateUtc,
            )
        }

    /**
     * When the service finds no match, null passes straight through to the caller.
     */
    override suspend fun findEpisodeInHistory(
        filename: String,
        seriesId: Int,
        connection: RenameSonarrConnection,
    ): RenameSonarrHistoryEpisodeMatch? =
        service.findEpisodeInHistory(filename, seriesId, with(HubPipelineAdapters) { connection.real() })?.let {
            HubPipelineAdapters.SonarrHistoryMatch(it.seasonNumber, it.episodeNumber, it.episodeTitle, it.downloadId)
        }

    /**
     * When the service cannot parse the title, the result is null.
     */
    override suspend fun parseTitle(
        filename: String,
        connection: RenameSonarrConnection,
    ): RenameSonarrParseResult? =
        service.parseTitle(filename, with(HubPipelineAdapters) { connection.real() })?.let {
            HubPipelineAdapters.SonarrParse(
                it.seriesId, it.seasonNumber, it.episodeNumbers, it.absoluteEpisodeNumbers, it.isAbsoluteNumbering,
            )
        }
}
