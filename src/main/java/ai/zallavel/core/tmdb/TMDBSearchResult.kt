package ai.zallavel.core.tmdb

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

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
) {
    /** The same as [mediaType]. */
    val kind: TMDBMediaKind get() = mediaType

    val isMovie: Boolean get() = mediaType == TMDBMediaKind.MOVIE

    /**
     * Not out yet: the release date is after now or, without a readable date, the year is after
     * this (UTC) year.
     */
    val isUnreleased: Boolean
        get() {
            CalendarDay.utcDate(releaseDate)?.let { return it.isAfter(Instant.now()) }
            val releaseYear = year?.trim()?.toIntOrNull() ?: return false
            return releaseYear > Instant.now().atZone(ZoneOffset.UTC).year
        }

    /** A key unique within a mixed list: a movie and a series may share a TMDB id. */
    val rowKey: String get() = "${mediaType.name}-$id"

    companion object {
        /**
         * The result that best answers [title] and [year]: same title and year, else same title,
         * else same year, else TMDB's first. Titles compare without case, spaces or punctuation.
         */
        fun bestMatch(results: List<TMDBSearchResult>, title: String?, year: Int?): TMDBSearchResult? {
            val wanted = title?.let(::fold)
            val sameTitle = results.filter { wanted != null && fold(it.title) == wanted }
            fun sameYear(result: TMDBSearchResult) = year != null && result.year?.toIntOrNull() == year
            return sameTitle.firstOrNull(::sameYear) ?: sameTitle.firstOrNull()
                ?: results.firstOrNull(::sameYear) ?: results.firstOrNull()
        }

        private fun fold(text: String): String = text.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    }
}
