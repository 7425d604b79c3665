package ai.zallavel.core.tmdb

/** A person found by a TMDB people search. */
data class TMDBPersonResult(
    val id: Int,
    val name: String,
    val profilePath: String?,
    val knownForDepartment: String?,
    val knownFor: List<KnownForEntry>?,
) {
    /** A title the person is known for. [mediaType] is "movie" or "tv". */
    data class KnownForEntry(val id: Int, val displayTitle: String, val mediaType: String)
}

/** A person's TMDB details. */
data class PersonDetails(
    val id: Int,
    val name: String,
    val biography: String?,
    val profilePath: String?,
    val knownForDepartment: String?,
)

/** Everything a person played in, movies and series. */
data class PersonCombinedCredits(val cast: List<CombinedCreditEntry>) {
    /** One part; movies carry [title]/[releaseDate], series [name]/[firstAirDate]. [mediaType] is "movie" or "tv". */
    data class CombinedCreditEntry(
        val id: Int,
        val mediaType: String,
        val title: String?,
        val name: String?,
        val character: String?,
        val posterPath: String?,
        val releaseDate: String?,
        val firstAirDate: String?,
        val voteCount: Int,
    )
}
