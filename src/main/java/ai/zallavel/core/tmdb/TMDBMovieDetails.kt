package ai.zallavel.core.tmdb

/** A movie's TMDB details. [runtime] is in minutes. */
data class TMDBMovieDetails(
    val id: Int,
    val title: String,
    val runtime: Int?,
    val overview: String?,
    val posterPath: String?,
    val releaseDate: String?,
    val imdbId: String?,
)
