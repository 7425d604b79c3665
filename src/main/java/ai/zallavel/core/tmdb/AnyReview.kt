package ai.zallavel.core.tmdb

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One review of a title. [reviewAvatarPath] is a TMDB image path or, for some authors, a full URL
 * behind a slash; [reviewRating] is out of 10; [createdAt] is ISO-8601.
 */
data class AnyReview(
    val id: String,
    val reviewAuthor: String,
    val reviewAvatarPath: String?,
    val reviewContent: String,
    val reviewRating: Double?,
    val createdAt: String?,
) {
    /** The day the review was written ("Mar 3, 2024"); null when unknown. */
    fun formattedDate(): String? {
        val written = createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        return DATE.format(written.atZone(ZoneOffset.UTC))
    }

    private companion object {
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    }
}

/** One page of a title's reviews. */
data class TMDBReviewPage(val results: List<AnyReview>, val page: Int, val totalPages: Int)

/** Scores from outside TMDB: IMDb out of 10, Rotten Tomatoes in percent, Metacritic out of 100. */
data class ExternalRatings(
    val imdb: Double?,
    val rottenTomatoes: Double?,
    val metacritic: Double?,
)
