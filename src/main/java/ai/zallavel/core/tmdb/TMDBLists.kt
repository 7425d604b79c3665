package ai.zallavel.core.tmdb

/** One page of a TMDB list answer. */
data class TMDBPage<T>(val results: List<T>?, val page: Int, val totalPages: Int)

/** A trending title. [mediaType] is "movie" or "tv"; [year] is the release or first-air year. */
data class TMDBTrendingResult(
    val id: Int,
    val displayTitle: String,
    val year: String?,
    val posterPath: String?,
    val overview: String?,
    val voteCount: Int?,
    val mediaType: String,
    val originalLanguage: String?,
)

/** A movie in a TMDB list (discover, now playing). */
data class TMDBMovieResult(
    val id: Int,
    val title: String,
    val releaseDate: String?,
    val posterPath: String?,
    val overview: String?,
    val voteCount: Int?,
    val originalLanguage: String?,
)

/** A series in a TMDB list (discover, on the air). */
data class TMDBTVResult(
    val id: Int,
    val name: String,
    val firstAirDate: String?,
    val posterPath: String?,
    val overview: String?,
    val voteCount: Int?,
    val originalLanguage: String?,
)

/** What TMDB knows under an outside id (IMDb, TVDB): the TMDB ids of movies and series. */
data class TMDBFindResult(val movieIds: List<Int>, val tvIds: List<Int>) {
    /** The first movie, else the first series; null when TMDB knows neither. */
    val firstTmdbId: Int? get() = movieIds.firstOrNull() ?: tvIds.firstOrNull()
}
