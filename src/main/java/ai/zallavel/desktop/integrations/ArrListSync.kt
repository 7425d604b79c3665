package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.media.ListSyncArr
import ai.zallavel.core.server.ServerServices

class ArrListSync(
    private val arr: ArrUiDeps,
    private val server: ServerServices,
) : ListSyncArr {
    /**
     * Throws MissingConfiguration when no Radarr connection exists; callers can check radarrReady
     * first.
     */
    private fun radarr(): RadarrConnection =
        arr.connections.realRadarr ?: throw IntegrationError.MissingConfiguration

    private fun sonarr(): SonarrConnection =
        arr.connections.realSonarr ?: throw IntegrationError.MissingConfiguration

    /**
     * A null connection counts as not ready, the same as one not fully configured.
     */
    override fun radarrReady() = arr.connections.realRadarr?.isFullyConfigured == true
    override fun sonarrReady() = arr.connections.realSonarr?.isFullyConfigured == true

    /**
     * Duplicate ids collapse into one set entry.
     */
    override suspend fun fetchAllMovieTmdbIds() =
        arr.radarr.fetchAllMovies(radarr()).map { it.tmdbId }.toSet()

    override suspend fun fetchAllSeriesTvdbIds() =
        arr.sonarr.fetchAllSeries(sonarr()).map { it.tvdbId }.toSet()

    override suspend fun addMovie(tmdbId: Int) {
        arr.radarr.addMovie(tmdbId, radarr())
    }

    override suspend fun detectAnime(tmdbId: Int): Boolean =
        SonarrService.detectAnime(tmdbId) { id, lang ->
            val details = server.tmdb.tvDetails(id, lang)
            SonarrService.TvAnimeFacts(
                name = details.name,
                originCountry = details.originCountry,
                genreNames = details.genres,
                isLikelyAnime = details.isLikelyAnime,
            )
        }

    override suspend fun addSeries(
        tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?,
    ): Int {
        val s = sonarr()
        // Anime series use the connection's anime preference; null otherwise.
        return arr.sonarr.addSeries(
            tmdbId, tvdbId, s, isAnime,
            expectedTitle = expectedTitle,
            preferenceOverride = if (isAnime) s.effectiveAnimePreference else null,
        )
    }
}
