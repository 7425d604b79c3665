package ai.zallavel.core.lists

/**
 * What a curated list holds. [rawValue] is its name on the server; [noun] names one title of it, as
 * in "every movie matches".
 */
enum class CuratedMediaType(val rawValue: String, val label: String, val noun: String) {
    MOVIE("movie", "Movies", "movie"),
    SHOW("tv", "Shows", "show"),
    ALL("all", "All Titles", "title"),
    ;

    /** The TMDB kinds ("movie", "tv") a list of this type draws from. */
    internal val tmdbKinds: List<String>
        get() = when (this) {
            MOVIE -> listOf("movie")
            SHOW -> listOf("tv")
            ALL -> listOf("movie", "tv")
        }

    companion object {
        /** The type named [rawValue]; movies when the name is unknown. */
        fun of(rawValue: String?): CuratedMediaType = entries.firstOrNull { it.rawValue == rawValue } ?: MOVIE
    }
}
