/*
 * Checks the Requests page helpers against one fixed list of six items, one visibility of two
 * members viewed as me, and a library lookup that finds nothing. With these fixed inputs, every
 * expected result can be traced by hand through the list.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

/** The Requests page's filter, count and sort rules. */
class WatchlistRulesTest {

    /**
     * dateAdded is day × 86,400 seconds, so day 2 is second 172,800, and dividing by 86,400 gives
     * 2 back.
     */
    private fun item(tmdbId: Int, title: String, status: WatchlistStatus, by: String?, day: Long, type: MediaType = MediaType.movie) =
        WatchlistItem(tmdbId = tmdbId, title = title, mediaType = type, status = status, addedByUserId = by,
            dateAdded = Instant.ofEpochSecond(day * 86_400))

    private val items = listOf(
        item(1, "Dune (2021)", WatchlistStatus.organized, "me", 1),
        item(1, "Dune", WatchlistStatus.organized, "ana", 2),
        item(2, "Arrival", WatchlistStatus.downloading, "ana", 3),
        item(3, "Severance", WatchlistStatus.requested, "me", 4, MediaType.series),
        item(4, "Heat", WatchlistStatus.organized, "left", 5),
        item(5, "Alien", WatchlistStatus.unmatchable, null, 6),
    )
    private val visibility = WatchlistVisibility(setOf("me", "ana"), "me")
    private val inLibrary: (Int) -> String? = { null }

    @Test
    fun filtersCountAndSortTheVisibleItemsOnePerTitle() {
        val grid = filterAndSortWatchlistItems(items, WatchlistFilterStatus.all, WatchlistMediaTypeFilter.all, null,
            visibility, "", WatchlistSortOrder.title, inLibrary, deduplicate = true)
        // A departed member's request is hidden; the household's two Dune copies show as the viewer's one.
        assertEquals(listOf("Alien", "Arrival", "Dune", "Severance"), grid.map { it.cleanTitleForDisplay })
        // The viewer's copy survives deduplication, and its "Dune (2021)" is shown as "Dune". The
        // member count over all items still sees both copies.
        assertEquals("me", grid.single { it.tmdbId == 1 }.addedByUserId)
        assertEquals(2, watchlistItemMemberCounts(items)["movie:1"])

        // Ready takes in organized items, and " dun " matches despite its spaces and its case.
        // Without deduplication, the other member's day-2 Dune is the one left.
        val anas = filterAndSortWatchlistItems(items, WatchlistFilterStatus.ready, WatchlistMediaTypeFilter.movies, "ana",
            visibility, " dun ", WatchlistSortOrder.dateAdded, inLibrary)
        assertEquals(listOf(2L), anas.map { it.dateAdded.epochSecond / 86_400 })

        // Counts cover the five visible items and are not deduplicated: both Dune copies count as
        // ready, Severance as queued and Alien as unavailable.
        val counts = watchlistFilterCounts(visibleWatchlistItems(items, visibility), inLibrary)
        assertEquals(mapOf(WatchlistFilterStatus.all to 5, WatchlistFilterStatus.queued to 1, WatchlistFilterStatus.downloading to 1,
            WatchlistFilterStatus.ready to 2, WatchlistFilterStatus.unavailable to 1), counts.status)
        assertEquals(1, counts.type[WatchlistMediaTypeFilter.tvShows])
    }

    @Test
    fun theShownStatusFollowsTheMediaLibrary() {
        val organized = items[0]
        // With false as the second argument and no library key, an organized item shows as
        // requested. A requested item that the lookup finds shows as organized, and unmatchable
        // stays unmatchable even with true.
        assertEquals(WatchlistStatus.requested, effectiveDisplayStatus(organized, false, inLibrary))
        val requested = item(9, "Tenet", WatchlistStatus.requested, "me", 7)
        assertEquals(WatchlistStatus.organized, effectiveDisplayStatus(requested, null) { if (it == 9) "key" else null })
        assertEquals(WatchlistStatus.unmatchable, effectiveDisplayStatus(items[5], true, inLibrary))
        // In demo mode every request is visible, and member filtering is off.
        assertEquals(6, visibleWatchlistItems(items, WatchlistVisibility(null, "me")).size)
    }
}
