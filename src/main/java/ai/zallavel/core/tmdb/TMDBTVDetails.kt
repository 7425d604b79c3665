package ai.zallavel.core.tmdb

/** A series' TMDB details. */
data class TMDBTVDetails(
    val id: Int,
    val name: String,
    val overview: String?,
    val posterPath: String?,
    val firstAirDate: String?,
    val seasons: List<Season>?,
) {
    /** One season as the series details list it. */
    data class Season(
        val seasonNumber: Int?,
        val name: String?,
        val posterPath: String?,
        val episodeCount: Int?,
        val airDate: String?,
        val overview: String?,
    )
}
