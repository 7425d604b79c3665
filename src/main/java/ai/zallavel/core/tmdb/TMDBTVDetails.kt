package ai.zallavel.core.tmdb

import java.io.Serializable

/** A series' TMDB details. [credits], [videos] and [imdbId] come when the details were asked with them. */
data class TMDBTVDetails(
    val id: Int,
    val name: String,
    val overview: String?,
    val posterPath: String?,
    val firstAirDate: String?,
    val seasons: List<Season>?,
    val backdropPath: String? = null,
    val genres: List<String> = emptyList(),
    val voteAverage: Double? = null,
    val numberOfSeasons: Int? = null,
    val imdbId: String? = null,
    val tvdbId: Int? = null,
    val credits: TMDBCredits? = null,
    val videos: List<VideoResult> = emptyList(),
    /** ISO 3166-1 codes of the countries the series comes from. */
    val originCountry: List<String> = emptyList(),
    /** TMDB's own hint: the series carries TMDB's "anime" keyword. Null when the keywords were not asked. */
    val isLikelyAnime: Boolean? = null,
) : Serializable {
    /** One season as the series details list it. */
    data class Season(
        val seasonNumber: Int?,
        val name: String?,
        val posterPath: String?,
        val episodeCount: Int?,
        val airDate: String?,
        val overview: String?,
    ) : Serializable
}

/** One episode of a season. [runtime] is in minutes. */
data class TMDBEpisode(
    val episodeNumber: Int?,
    val name: String?,
    val airDate: String?,
    val overview: String?,
    val runtime: Int?,
    val stillPath: String?,
    val voteAverage: Double?,
)
