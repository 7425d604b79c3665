package ai.zallavel.core.tmdb

/** One title in a TMDB search or list answer. [year] is the release year as text ("2021"). */
data class TMDBSearchResult(
    val id: Int,
    val title: String,
    val year: String?,
    val posterPath: String? = null,
    val overview: String? = null,
    val voteCount: Int = 0,
    val mediaType: TMDBMediaKind = TMDBMediaKind.MOVIE,
    val originalLanguage: String? = null,
    val releaseDate: String? = null,
)
