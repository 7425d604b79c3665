package ai.zallavel.desktop.detail

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.viewmodels.PlexEpisodeIndexFetcher
import ai.zallavel.desktop.pipeline.PipelineUi
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Desktop Plex episode rating-key fetcher using the desktop singletons (`plexService`,
 * `plexTokenSync`). Returns an empty map when Plex is disconnected, no rating key is cached
 * for the series, or the episode fetch fails.
 */
internal object MacPlexEpisodeIndexFetcher : PlexEpisodeIndexFetcher {
    override suspend fun fetchEpisodeIndex(
        seriesId: Int,
        seriesTitle: String,
        episodeRatingKeyHints: List<String>,
    ): Map<String, String> {
        val plex = PipelineUi.plexService
        if (!plex.connectionState.value.isConnected) return emptyMap()

        val ratingKeys = PipelineUi.plexTokenSync.pullRatingKeyIndex()
        val showRK = ratingKeys[seriesId] ?: return emptyMap()

        val episodes = try {
            plex.fetchEpisodes(showRK)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.info("Season detail: $seriesTitle: Plex episode fetch failed; using pipeline events only")
            return emptyMap()
        }

        val resolved = HashMap<String, String>()
        for (ep in episodes) {
            val rk = ep.ratingKey
            // Numbers of zero or below cannot form a valid code.
            if (ep.seasonNumber <= 0 || ep.episodeNumber <= 0 || rk.isNullOrEmpty()) continue
            // Zero-padded, so season 1 episode 5 gives S01E05; Locale.US keeps ASCII digits.
            val code = "S%02dE%02d".format(Locale.US, ep.seasonNumber, ep.episodeNumber)
            // On a duplicate code the later episode's key wins.
            resolved[code] = rk
        }
        return resolved
    }
}
