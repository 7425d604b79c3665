package ai.zallavel.core.lists

import ai.zallavel.core.server.CuratedListRecord
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A saved list: its filter and what its last refresh found. [feedUrl] is where Radarr and Sonarr
 * fetch its titles; [itemCount] is how many it held then, [lastAdded] and [lastRemoved] how many
 * joined and left; [refreshError] says why the last refresh failed.
 */
data class CuratedList(
    val id: String,
    val name: String,
    val filter: CuratedListFilter,
    val requestsNewTitles: Boolean = false,
    val feedUrl: String = "",
    val ownerUserId: String? = null,
    val itemCount: Int? = null,
    val refreshedAt: Instant? = null,
    val lastAdded: Int = 0,
    val lastRemoved: Int = 0,
    val refreshError: String? = null,
) {
    val mediaType: CuratedMediaType get() = filter.mediaType

    /** The row's second line: "24 titles · Updated 3 hours ago · 2 new", or "Not updated yet". */
    fun rowSummary(now: Instant = Instant.now()): String = buildList {
        itemCount?.let { add(if (it == 1) "1 title" else "$it titles") }
        val at = refreshedAt
        if (at == null) {
            add("Not updated yet")
        } else {
            add("Updated ${relativeAge(at, now)}")
            if (lastAdded > 0) add("$lastAdded new")
        }
    }.joinToString(" \u00b7 ")

    companion object {
        /** How long ago [refreshedAt] was: "just now", "5 minutes ago", "yesterday", "on Mar 3". */
        fun relativeAge(refreshedAt: Instant, now: Instant = Instant.now()): String {
            val age = Duration.between(refreshedAt, now)
            fun ago(count: Long, unit: String) = if (count == 1L) "1 $unit ago" else "$count ${unit}s ago"
            return when {
                age.toMinutes() < 1 -> "just now"
                age.toHours() < 1 -> ago(age.toMinutes(), "minute")
                age.toDays() < 1 -> ago(age.toHours(), "hour")
                age.toDays() < 2 -> "yesterday"
                age.toDays() < 7 -> ago(age.toDays(), "day")
                else -> {
                    val zone = ZoneId.systemDefault()
                    val sameYear = refreshedAt.atZone(zone).year == now.atZone(zone).year
                    "on " + DateTimeFormatter.ofPattern(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.US).format(refreshedAt.atZone(zone))
                }
            }
        }

        internal fun of(record: CuratedListRecord): CuratedList = CuratedList(
            id = record.id,
            name = record.name,
            filter = CuratedListFilter.fromJson(record.filter, CuratedMediaType.of(record.mediaType)),
            requestsNewTitles = record.requestsNewTitles,
            feedUrl = record.feedUrl.orEmpty(),
            ownerUserId = record.ownerUserId,
            itemCount = record.itemCount,
            refreshedAt = record.refreshedAt?.let { Instant.ofEpochMilli((it * 1000).toLong()) },
            lastAdded = record.lastAdded,
            lastRemoved = record.lastRemoved,
            refreshError = record.refreshError,
        )
    }
}
