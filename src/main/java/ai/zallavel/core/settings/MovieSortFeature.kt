package ai.zallavel.core.settings

/**
 * The ways a movie can be sorted into a folder. Their order in
 * [SettingsStore.movieSortPriority] is the order they are tried in; the first that places a movie
 * wins.
 */
enum class MovieSortFeature(val displayName: String, val summary: String, val icon: String) {
    RECENT_MOVIES("New Movies", "Recently released movies", "sparkles"),
    CATEGORY_RULES("Categories", "Movies matching category keywords", "square.grid.2x2"),
    GENRE_RULES("Genres", "Movies of chosen genres", "theatermasks"),
    RATING_RULES("Ratings", "Movies with chosen certifications", "star"),
    ;

    companion object {
        /** The order a fresh install tries them in. */
        val defaultOrder: List<MovieSortFeature> = entries

        /** The names, comma-separated, in the list's order. */
        fun serialize(features: List<MovieSortFeature>): String = features.joinToString(",") { it.name }

        /**
         * The features named in [text], in order, with unknown names and repeats dropped; any
         * feature the text leaves out is added at the end, so every feature keeps a place.
         * [defaultOrder] when the text is null or blank.
         */
        fun parse(text: String?): List<MovieSortFeature> {
            if (text.isNullOrBlank()) return defaultOrder
            val named = text.split(",").mapNotNull { name -> entries.firstOrNull { it.name == name.trim() } }.distinct()
            return named + entries.filter { it !in named }
        }
    }
}
