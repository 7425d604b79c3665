package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistMediaTypeFilter
import ai.zallavel.core.pipeline.WatchlistSortOrder
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.filterAndSortWatchlistItems
import ai.zallavel.core.pipeline.watchlistFilterCounts
import ai.zallavel.core.pipeline.watchlistItemMemberCounts

/**
 * The filtered list for the requests screen together with the member, status and type
 * counts shown on its filter chips and the total title count.
 */
internal class RequestsComputation(
    val filtered: List<WatchlistItem>,
    val memberCounts: Map<String, Int>,
    val statusCounts: Map<WatchlistFilterStatus, Int>,
    val typeCounts: Map<WatchlistMediaTypeFilter, Int>,
    val titleCount: Int,
) {
    companion object {
        /**
         * None of the counts depend on searchText. Each chip group's counts leave out that group's
         * own filter, so a chip shows what selecting it would yield.
         */
        fun compute(
            allItems: List<WatchlistItem>,
            filterStatus: WatchlistFilterStatus,
            filterMediaType: WatchlistMediaTypeFilter,
            sortOrder: WatchlistSortOrder,
            filterMember: String?,
            searchText: String,
            visibility: WatchlistVisibility,
            itemKey: (Int) -> String?,
        ): RequestsComputation {
            // Counted over allItems before any filter, so member chips keep their full totals.
            val memberCounts = watchlistItemMemberCounts(allItems)
            // This pass applies visibility only. Its size becomes titleCount, so the total ignores
            // status, type, member and search.
            val unfiltered =
                filterAndSortWatchlistItems(
                    allItems,
                    WatchlistFilterStatus.all,
                    WatchlistMediaTypeFilter.all,
                    null,
                    visibility,
                    "",
                    sortOrder,
                    itemKey,
                )
            val afterMember =
                if (filterMember == null) {
                    // Reuses the visibility-only pass when no member is chosen, avoiding a second
                    // identical call.
                    unfiltered
                } else {
                    filterAndSortWatchlistItems(
                        allItems,
                        WatchlistFilterStatus.all,
                        WatchlistMediaTypeFilter.all,
                        filterMember,
                        visibility,
                        "",
                        sortOrder,
                        itemKey,
                    )
                }
            // Member-filtered items narrowed by the type filter; feeds the per-status counts.
            val afterMediaType =
                when {
                    filterMediaType == WatchlistMediaTypeFilter.all -> afterMember
                    else -> afterMember.filter { filterMediaType.matches(it) }
                }
            // Member-filtered items narrowed by the status filter; feeds the per-type counts.
            val afterStatus =
                when {
                    filterStatus == WatchlistFilterStatus.all -> afterMember
                    else -> {
                        afterMember.filter { filterStatus.matches(it, null, itemKey) }
                    }
                }

            // Per-status count within current member filter + type condition
            val statusCounts = watchlistFilterCounts(afterMediaType, itemKey).status
            // For example, with the type filter on movies, status counts cover movies only, while
            // type counts cover every type under the status filter.
            val typeCounts = watchlistFilterCounts(afterStatus, itemKey).type

            // Final result with search
            val filtered =
                filterAndSortWatchlistItems(
                    allItems,
                    filterStatus,
                    filterMediaType,
                    filterMember,
                    visibility,
                    searchText,
                    sortOrder,
                    itemKey,
                    true,
                )
            // Search narrows only filtered. The chip counts and titleCount stay the same while
            // typing.
            return RequestsComputation(
                filtered = filtered,
                memberCounts = memberCounts,
                statusCounts = statusCounts,
                typeCounts = typeCounts,
                titleCount = unfiltered.size,
            )
        }
    }
}
