/*
 * Checks DiscoverBadgeHelper.statusForBadge for an item already in Plex. An unavailable watchlist
 * status still shows as the badge, while a requested one gives way to organized.
 */
package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import kotlin.test.Test
import kotlin.test.assertEquals

class DiscoverBadgeHelperTest {
    @Test
    fun `an unavailable request keeps its badge over a library match, a requested one does not`() {
        // Only the status differs between the two cases, so it alone decides the badge.
        fun item(status: WatchlistStatus) = WatchlistItem(tmdbId = 1, title = "T", mediaType = MediaType.movie, status = status)
        assertEquals(
            WatchlistStatus.unavailable,
            DiscoverBadgeHelper.statusForBadge(isInPlex = true, existingItem = item(WatchlistStatus.unavailable)),
        )
        assertEquals(
            WatchlistStatus.organized,
            DiscoverBadgeHelper.statusForBadge(isInPlex = true, existingItem = item(WatchlistStatus.requested)),
        )
    }
}
