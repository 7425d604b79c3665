package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.tmdbKey

/** The Requests page's status chips. Each groups the statuses of one user-facing stage. */
enum class WatchlistFilterStatus(val displayName: String) {
    all("All"), queued("Queued"), downloading("On Its Way"), ready("Watchable"), unavailable("Unavailable");

    /**
     * Whether [item] belongs here, judged by its shown status ([itemKey] answers the library's key
     * of a TMDB id, see [effectiveDisplayStatus]); a non-null [member] also requires that member
     * added it.
     */
    fun matches(item: WatchlistItem, member: String?, itemKey: (Int) -> String?): Boolean {
        if (member != null && item.addedByUserId != member) return false
        val shown = effectiveDisplayStatus(item, null, itemKey)
        return when (this) {
            all -> true
            queued -> shown.colorRole == WatchlistStatusColorRole.statusQueued
            downloading -> shown.colorRole == WatchlistStatusColorRole.statusProcessing
            ready -> shown == WatchlistStatus.organized
            unavailable -> shown == WatchlistStatus.unavailable || shown == WatchlistStatus.unmatchable
        }
    }

    companion object {
        /** The chips always offered; [unavailable] is added only while it has items. */
        val availableCases: List<WatchlistFilterStatus> = listOf(all, queued, downloading, ready)
    }
}

enum class WatchlistMediaTypeFilter(val displayName: String) {
    all("All"), movies("Movies"), tvShows("TV Shows");

    fun matches(item: WatchlistItem): Boolean = when (this) {
        all -> true
        movies -> item.mediaType == MediaType.movie
        tvShows -> item.mediaType != MediaType.movie
    }
}

enum class WatchlistSortOrder(val displayName: String) {
    dateAdded("Date Added"), title("Title"), status("Status");
}

/**
 * Whose requests this device shows: those added by the household's current members (or by no one
 * known), or every request while demo mode shows its fixtures. [memberIds] is null for "every".
 */
class WatchlistVisibility(private val memberIds: Set<String>?, val viewerId: String) {

    /** Member filtering needs real members: it is off in demo mode. */
    val canFilterByMember: Boolean get() = memberIds != null

    fun shows(item: WatchlistItem): Boolean = showsMember(item.addedByUserId)

    /** Whether what [userId] added is shown; what no one known added always is. */
    fun showsMember(userId: String?): Boolean {
        val ids = memberIds ?: return true
        return userId.isNullOrEmpty() || userId in ids
    }

    override fun equals(other: Any?): Boolean =
        other is WatchlistVisibility && other.memberIds == memberIds && other.viewerId == viewerId

    override fun hashCode(): Int = 31 * (memberIds?.hashCode() ?: 0) + viewerId.hashCode()

    companion object {
        fun current(household: PipelineHousehold, demoMode: Boolean): WatchlistVisibility =
            WatchlistVisibility(
                if (demoMode) null else household.householdUserIds + household.userId + household.clientId,
                household.userId,
            )
    }
}

fun visibleWatchlistItems(items: List<WatchlistItem>, visibility: WatchlistVisibility): List<WatchlistItem> =
    items.filter(visibility::shows)

/** One key per TMDB title, shared by the household's copies of it: "movie:603", "tv:1399". */
fun watchlistItemKey(item: WatchlistItem): String = tmdbKey(item.mediaType, item.tmdbId)

/** How many household members requested each title (by [watchlistItemKey]). */
fun watchlistItemMemberCounts(items: List<WatchlistItem>): Map<String, Int> =
    items.groupBy(::watchlistItemKey).mapValues { (_, copies) ->
        copies.map { it.addedByUserId.orEmpty() }.distinct().size
    }

class WatchlistFilterCounts(
    val status: Map<WatchlistFilterStatus, Int>,
    val type: Map<WatchlistMediaTypeFilter, Int>,
)

/** Items per status chip and per type chip. */
fun watchlistFilterCounts(items: List<WatchlistItem>, itemKey: (Int) -> String?): WatchlistFilterCounts =
    WatchlistFilterCounts(
        status = WatchlistFilterStatus.entries.associateWith { filter -> items.count { filter.matches(it, null, itemKey) } },
        type = WatchlistMediaTypeFilter.entries.associateWith { filter -> items.count(filter::matches) },
    )

/**
 * The Requests grid: the visible items that pass the status, type and member filters and whose
 * title holds [search] (case and surrounding spaces ignored), in [sort] order. With [deduplicate]
 * the household's copies of one title become one: the viewer's own copy, else the first added.
 */
fun filterAndSortWatchlistItems(
    items: List<WatchlistItem>,
    status: WatchlistFilterStatus,
    mediaType: WatchlistMediaTypeFilter,
    member: String?,
    visibility: WatchlistVisibility,
    search: String,
    sort: WatchlistSortOrder,
    itemKey: (Int) -> String?,
    deduplicate: Boolean = false,
): List<WatchlistItem> {
    val needle = search.trim().lowercase()
    var result = items.filter {
        visibility.shows(it) && status.matches(it, member, itemKey) && mediaType.matches(it) &&
            (needle.isEmpty() || it.title.lowercase().contains(needle))
    }
    if (deduplicate) {
        result = result.groupBy(::watchlistItemKey).values.map { copies ->
            copies.firstOrNull { it.addedByUserId == visibility.viewerId } ?: copies.minBy { it.dateAdded }
        }
    }
    return when (sort) {
        WatchlistSortOrder.dateAdded -> result.sortedByDescending { it.dateAdded }
        WatchlistSortOrder.title -> result.sortedBy { it.cleanTitleForDisplay.lowercase() }
        WatchlistSortOrder.status -> result.sortedWith(
            compareByDescending<WatchlistItem> { it.status.pipelineOrdinal }.thenByDescending { it.dateAdded },
        )
    }
}
