package ai.zallavel.core.lists

/** Which way a list's sort runs. */
enum class CuratedSortOrder {
    DESC,
    ASC,
    ;

    /** How this direction reads under [sort]: "Newest first", "A to Z". */
    fun label(sort: CuratedSort): String = if (this == DESC) sort.descendingLabel else sort.ascendingLabel
}

/**
 * What a list's titles are ordered by; a list keeps the first titles in this order. [rawValue] is
 * TMDB discover's sort field where movies and shows share it.
 */
enum class CuratedSort(
    val rawValue: String,
    val label: String,
    val defaultOrder: CuratedSortOrder,
    internal val descendingLabel: String,
    internal val ascendingLabel: String,
) {
    POPULARITY("popularity", "Popularity", CuratedSortOrder.DESC, "Most popular first", "Least popular first"),
    RATING("vote_average", "Rating", CuratedSortOrder.DESC, "Highest rated first", "Lowest rated first"),
    VOTES("vote_count", "Number of votes", CuratedSortOrder.DESC, "Most votes first", "Fewest votes first"),
    RELEASED("release_date", "Release date", CuratedSortOrder.DESC, "Newest first", "Oldest first"),
    TITLE("title", "Title", CuratedSortOrder.ASC, "Z to A", "A to Z"),
    REVENUE("revenue", "Box office", CuratedSortOrder.DESC, "Highest grossing first", "Lowest grossing first"),
    ;

    /** TMDB discover's sort field for [tmdbKind] ("movie" or "tv"). */
    internal fun field(tmdbKind: String): String = when (this) {
        RELEASED -> if (tmdbKind == "movie") "primary_release_date" else "first_air_date"
        TITLE -> if (tmdbKind == "movie") "title" else "name"
        else -> rawValue
    }

    companion object {
        /** The sorts a list of [media] can use: box office is known for movies alone. */
        fun allowed(media: CuratedMediaType): List<CuratedSort> =
            if (media == CuratedMediaType.MOVIE) entries else entries - REVENUE
    }
}
