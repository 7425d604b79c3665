package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.media.plex.PlexSonarrSweep
import ai.zallavel.core.media.plex.PlexSweepSeries

/**
 * [PlexSonarrSweep] over the configured Sonarr. Both methods throw
 * [IntegrationError.MissingConfiguration] when Sonarr isn't configured.
 */
internal class SonarrSweep(
    private val arr: ArrUiDeps,
) : PlexSonarrSweep {
    /**
     * Looked up on every call rather than cached, so configuration changes apply on the next call.
     */
    private fun connection(): SonarrConnection =
        arr.connections.realSonarr ?: throw IntegrationError.MissingConfiguration

    override suspend fun fetchSeries(seriesId: Int): PlexSweepSeries {
        // connection() is evaluated first, so missing configuration throws before any fetch is
        // made.
        val fetched = arr.sonarr.fetchSeries(seriesId, connection())
        return PlexSweepSeries(path = fetched.path, tvdbId = fetched.tvdbId, tmdbId = fetched.tmdbId)
    }

    override suspend fun unmonitorEpisodes(
        seriesId: Int,
        numbers: List<Pair<Int, Int>>,
    ) {
        // An empty list is still forwarded unchanged.
        arr.sonarr.unmonitorEpisodes(seriesId, numbers, connection())
    }
}
