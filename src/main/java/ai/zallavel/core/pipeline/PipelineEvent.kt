package ai.zallavel.core.pipeline

import ai.zallavel.core.server.PipelineEventRecord
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * What happened to a title. The constant names are the wire names, and those of the renamer's
 * `RenamePipelineEventType` for the four it emits.
 */
enum class EventType {
    requested, episodeRequested, statusChanged, organized, availableInPlex, badRelease, removed, error;

    companion object {
        fun fromRaw(raw: String?): EventType = entries.firstOrNull { it.name == raw } ?: statusChanged
    }
}

/** The constant names are the wire names, and those of the renamer's `RenamePipelineSeverity`. */
enum class Severity {
    info, warning, error;

    companion object {
        fun fromRaw(raw: String?): Severity = entries.firstOrNull { it.name == raw } ?: info
    }
}

/** Which app recorded an event; the desktop app records as [macos], like the Mac app it shares the server with. */
enum class EventSource {
    macos, ios;

    companion object {
        fun fromRaw(raw: String?): EventSource = entries.firstOrNull { it.name == raw } ?: macos
    }
}

/** One step of a title through the pipeline, as the Activity feed shows it. [showId] is the TMDB id. */
data class PipelineEvent(
    val watchlistItemId: UUID?,
    val showId: Int,
    val type: EventType,
    val newStatus: WatchlistStatus?,
    val title: String,
    val source: EventSource,
    val severity: Severity,
    val episodeTag: String? = null,
    val episodeTitle: String? = null,
    val tmdbEpisodeTag: String? = null,
    val plexRatingKey: String? = null,
    val message: String? = null,
    val addedByUserId: String? = null,
    val id: UUID = UUID.randomUUID(),
    val timestamp: Instant = Instant.now(),
) {
    /** The server's record, written by [clientId]. */
    fun toRecord(clientId: String): PipelineEventRecord = PipelineEventRecord(
        id = id.toString(),
        timestamp = timestamp.toEpochMilli() / 1000.0,
        tmdbId = showId,
        eventType = type.name,
        title = title,
        source = source.name,
        severity = severity.name,
        userId = addedByUserId,
        clientId = clientId,
        watchlistItemId = watchlistItemId?.toString(),
        newStatus = newStatus?.name,
        episodeTag = episodeTag,
        tmdbEpisodeTag = tmdbEpisodeTag,
        plexRatingKey = plexRatingKey,
    )

    companion object {
        fun fromRecord(record: PipelineEventRecord): PipelineEvent = PipelineEvent(
            watchlistItemId = record.watchlistItemId?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            showId = record.tmdbId,
            type = EventType.fromRaw(record.eventType),
            newStatus = record.newStatus?.let { raw -> WatchlistStatus.entries.firstOrNull { it.name == raw } },
            title = record.title,
            source = EventSource.fromRaw(record.source),
            severity = Severity.fromRaw(record.severity),
            episodeTag = record.episodeTag,
            tmdbEpisodeTag = record.tmdbEpisodeTag,
            plexRatingKey = record.plexRatingKey,
            addedByUserId = record.userId,
            id = runCatching { UUID.fromString(record.id) }.getOrElse { UUID.randomUUID() },
            timestamp = Instant.ofEpochMilli((record.timestamp * 1000).toLong()),
        )
    }
}

/** The Activity feed's type filter. */
enum class ActivityFilter(val rawValue: String) {
    all("All Updates"), requests("Requests"), downloads("Downloads"), library("Added to Library"), problems("Problems");

    fun matches(event: PipelineEvent): Boolean = when (this) {
        all -> true
        requests -> event.type == EventType.requested || event.type == EventType.episodeRequested
        downloads -> event.newStatus?.colorRole == WatchlistStatusColorRole.statusProcessing
        library -> event.type == EventType.organized || event.type == EventType.availableInPlex
        problems -> event.type == EventType.error || event.type == EventType.badRelease || event.severity == Severity.error
    }
}

/** Filtering and day grouping for the Activity feed. */
object ActivityEventFilterHelper {

    enum class DateGroup(val rawValue: String) { today("Today"), yesterday("Yesterday"), thisWeek("This Week"), earlier("Earlier") }

    class Section(val group: DateGroup, val events: List<PipelineEvent>)

    /** The watchlist item [event] is about: by item id, else by TMDB id. */
    fun findItem(event: PipelineEvent, items: List<WatchlistItem>): WatchlistItem? =
        event.watchlistItemId?.let { id -> items.firstOrNull { it.id == id } }
            ?: items.firstOrNull { it.tmdbId == event.showId }

    /**
     * The events that pass [filter] and whose title is visible here (its item is among [items], or
     * it was recorded by a visible member), newest first.
     */
    fun filteredAndGrouped(
        events: List<PipelineEvent>,
        items: List<WatchlistItem>,
        filter: ActivityFilter,
        visibility: WatchlistVisibility,
    ): List<PipelineEvent> =
        events.filter { event ->
            filter.matches(event) &&
                (findItem(event, items) != null || event.addedByUserId != null && visibility.showsMember(event.addedByUserId))
        }.sortedByDescending { it.timestamp }

    /** [events] in day sections (Today, Yesterday, This Week, Earlier), keeping their order. */
    fun groupedByDate(events: List<PipelineEvent>, zone: ZoneId = ZoneId.systemDefault()): List<Section> {
        val today = LocalDate.now(zone)
        return events.groupBy { event ->
            val day = event.timestamp.atZone(zone).toLocalDate()
            when {
                !day.isBefore(today) -> DateGroup.today
                day == today.minusDays(1) -> DateGroup.yesterday
                day.isAfter(today.minusDays(7)) -> DateGroup.thisWeek
                else -> DateGroup.earlier
            }
        }.toSortedMap().map { (group, grouped) -> Section(group, grouped) }
    }
}

/** The short problem lines of the Activity feed, read from the pipeline's own error messages. */
object ActivityProblemLine {
    /** The message the pipeline records while no release has turned up. */
    const val STILL_SEARCHING = "Still searching for a release"

    /** The title was already in Radarr or Sonarr: news, not a dead end. */
    fun isAlreadyQueued(message: String): Boolean =
        message.contains("already in Radarr", ignoreCase = true) ||
            message.contains("already in Sonarr", ignoreCase = true) ||
            message.contains("already exists", ignoreCase = true)
}

/** The first sentence of [message], at most [ActivityProblemLine]'s 80 characters. */
fun ActivityProblemLine.short_(message: String): String {
    val first = message.trim().split(Regex("(?<=[.!?])\\s+"), limit = 2).first()
    return if (first.length <= MAX_PROBLEM_LENGTH) first else first.take(MAX_PROBLEM_LENGTH - 1).trimEnd() + "\u2026"
}

fun ActivityProblemLine.isStillSearching(line: String): Boolean =
    line.startsWith(ActivityProblemLine.STILL_SEARCHING, ignoreCase = true)

private const val MAX_PROBLEM_LENGTH = 80

/** The line shown when an episode could not be requested from Sonarr. */
object EpisodeRequestFailure {
    fun message(showName: String, episodeTag: String, failure: Throwable): String {
        val reason = failure.message?.takeIf { it.isNotBlank() } ?: "Sonarr didn't answer."
        return "$showName $episodeTag couldn't be requested. $reason"
    }
}
