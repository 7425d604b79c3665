package ai.zallavel.core.tmdb

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/** Text rules shared by the TMDB surfaces. */
object TMDBText {
    /**
     * [text] as a search query: control characters dropped, whitespace runs made one space, ends
     * trimmed. Null when nothing is left.
     */
    fun sanitizedSearchQuery(text: String): String? =
        text.filterNot { it.isISOControl() && !it.isWhitespace() }
            .trim()
            .replace(WHITESPACE, " ")
            .takeIf { it.isNotEmpty() }

    /** A cast member's part as shown: trimmed, whitespace runs made one space; empty when unknown. */
    fun displayPart(character: String?): String = character?.trim()?.replace(WHITESPACE, " ").orEmpty()

    /** A runtime in minutes as "1h 15m", or "45m" under an hour. */
    fun runtimeString(minutes: Int): String {
        val hours = minutes / MINUTES_PER_HOUR
        val rest = minutes % MINUTES_PER_HOUR
        return if (hours > 0) "${hours}h ${rest}m" else "${rest}m"
    }

    private val WHITESPACE = Regex("\\s+")
    private const val MINUTES_PER_HOUR = 60
}

/**
 * Episode labels. Tags are the pipeline's "S01E05" form; the label drops the padding: "S1E5".
 */
object EpisodeLabel {
    private val TAG = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE)

    fun display(season: Int, episode: Int): String = "S${season}E$episode"

    /** [episodeTag] as a label; a tag that is not "S..E.." is shown as it is. */
    fun display(episodeTag: String): String {
        val match = TAG.matchEntire(episodeTag.trim()) ?: return episodeTag
        return display(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    /** The label, then the episode's title when known: "S1E5 · Lord Snow". */
    fun line(episodeTag: String, episodeTitle: String?): String {
        val label = display(episodeTag)
        return if (episodeTitle.isNullOrBlank()) label else "$label · ${episodeTitle.trim()}"
    }
}

/** TMDB calendar days ("2021-09-15"). */
object CalendarDay {
    /** The start (UTC) of the day [date] names; null when blank or not a date. */
    fun utcDate(date: String?): Instant? {
        val text = date?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
