package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.SonarrSeriesIds
import ai.zallavel.core.media.jellyfin.SonarrService

/**
 * [SonarrService] implementation backed by the Arr engine. Returns null when
 * no Sonarr connection is configured or the fetch fails.
 */
internal class SonarrSeriesSource(
    private val arr: ArrUiDeps,
) : SonarrService {
    override suspend fun fetchAllSeries(): List<SonarrSeriesIds>? {
        val connection = arr.connections.realSonarr ?: return null
        // runCatching turns any thrown error, cancellation included, into null, so callers can't
        // tell a failed fetch from missing configuration.
        return runCatching { arr.sonarr.fetchAllSeries(connection) }
            .getOrNull()
            ?.map { SonarrSeriesIds(path = it.path, tmdbId = it.tmdbId, tvdbId = it.tvdbId) }
    }
}
