package ai.zallavel.core.tmdb

/** A movie collection (a franchise) and its movies. */
data class TMDBCollection(val id: Int, val name: String, val parts: List<CollectionPart>)

/** One movie of a collection. */
data class CollectionPart(
    val id: Int,
    val title: String?,
    val year: String?,
    val posterPath: String?,
    val overview: String?,
    val releaseDate: String?,
)
