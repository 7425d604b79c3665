package ai.zallavel.core.viewmodels

import java.time.Instant

/** Where a title stood after a pipeline event, as the season page reads it. */
enum class SeasonEventPhase { ORGANIZED, UNAVAILABLE, IN_FLIGHT, OTHER }

/**
 * One pipeline event of a series. [episodeTag] is the release's "S01E05", [tmdbEpisodeTag] the same
 * episode in TMDB's numbering when that differs; [viewCount] is Plex's play count.
 */
data class SeasonPipelineEvent(
    val id: String,
    val at: Instant,
    val episodeTag: String?,
    val tmdbEpisodeTag: String?,
    val phase: SeasonEventPhase,
    val plexRatingKey: String?,
    val viewCount: Int?,
)

/** The household's pipeline events of one watchlist item or one TMDB title. */
interface SeasonPipelineEventSource {
    suspend fun fetchForWatchlistItem(itemId: String): List<SeasonPipelineEvent>

    suspend fun fetchByTmdbId(tmdbId: Int): List<SeasonPipelineEvent>
}

/** The kept Plex episode index of a series: "S01E05" → the episode's Plex rating key. */
interface PlexEpisodeIndexStore {
    fun ratingKeys(tmdbId: Int): Map<String, String>?

    fun store(ratingKeys: Map<String, String>, tmdbId: Int)

    fun remove(tmdbId: Int)
}

/** Reads a series' episode index from Plex; empty when Plex can't tell. */
interface PlexEpisodeIndexFetcher {
    /** [episodeRatingKeyHints] are rating keys already known for some of its episodes. */
    suspend fun fetchEpisodeIndex(
        seriesId: Int,
        seriesTitle: String,
        episodeRatingKeyHints: List<String>,
    ): Map<String, String>
}

/** The TMDB ids of the series in the Plex library. */
interface PlexLibraryTvIds {
    suspend fun tvTmdbIds(): Set<Int>
}
