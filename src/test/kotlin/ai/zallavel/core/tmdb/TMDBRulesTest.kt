/*
 * Tests TMDB helpers that need no proxy: the content cache with an injected clock, the on-disk
 * detail cache, the image cache against a local HttpServer, text and episode-label formatting, the
 * unreleased rule, and bestMatch ranking. The content cache reads the time from a lambda over the
 * mutable now, so setting now in milliseconds ages entries without waiting. The image test serves
 * one good path and one 404 path. It counts requests to show that the second read comes from disk.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.net.MemoryStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

class TMDBRulesTest {
    /**
     * Builds a search result with an optional release date; every other field keeps its default.
     */
    private fun result(id: Int, title: String, year: String?, date: String? = null) =
        TMDBSearchResult(id, title, year, releaseDate = date)

    @Test
    fun contentRowsKeepTwelveHoursThenCountAsMissing() {
        var now = 0L
        val cache = TMDBContentCache(MemoryStore()) { now }
        val row = listOf(result(1, "Dune", "2021", "2021-09-15"), TMDBSearchResult(2, "Salt & Cedar", null, mediaType = TMDBMediaKind.SERIES))
        cache.cacheTrendingToday(row)
        cache.cachePopularOnTV(row.take(1))
        assertEquals(row, cache.getTrendingToday())
        assertEquals(listOf("Dune", "Salt & Cedar"), cache.allCachedTitles())
        // Only trending-today and popular-on-TV are cached so far, so not every category counts as
        // cached.
        assertFalse(cache.getCacheStats().allCategoriesCached)

        now = 3 * 3_600_000L
        // Three hours is 3 * 3_600_000 ms, and the age is reported in hours as 3.0.
        assertEquals(3.0, cache.getCacheStats().trendingTodayAge)
        now = 12 * 3_600_000L
        // At exactly twelve hours both cached rows count as missing, so allCachedTitles is empty
        // too.
        assertNull(cache.getTrendingToday())
        assertTrue(cache.allCachedTitles().isEmpty())

        cache.cacheTrendingWeek(row)
        // clearAllCache also removes an entry that was still fresh.
        cache.clearAllCache()
        assertNull(cache.getTrendingWeek())
    }

    @Test
    fun detailCacheKeepsDetailsAndTreatsABrokenFileAsMissing() {
        val dir = Files.createTempDirectory("details").toFile()
        val cache = TMDBDetailCache(dir)
        val details = TMDBMovieDetails(1, "Dune", 155, null, null, "2021-09-15", "tt1", credits = TMDBCredits(listOf(CastMember(7, "Ada", "Paul", null))))
        cache.store(details)
        // A new TMDBDetailCache on the same directory reads the entry back, so entries live on
        // disk. A movie entry does not answer tv(1).
        assertEquals(details, TMDBDetailCache(dir).movie(1))
        assertNull(cache.tv(1))
        // Overwriting the entry's file with plain text makes movie(1) return null instead of
        // throwing.
        File(dir, "movie-1.bin").writeText("not a cache entry")
        assertNull(cache.movie(1))
    }

    @Test
    fun imagesAreFetchedOnceThenReadFromDiskAndAFailedFetchIsNull() = runBlocking {
        var requests = 0
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/t/p/w500/a.jpg") { ex -> requests++; ex.sendResponseHeaders(200, 3); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3)) } }
            // A length of -1 sends headers with no body.
            createContext("/t/p/w500/missing.jpg") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}/t/p/w500"
            val cache = TMDBImageCache(Files.createTempDirectory("images").toFile(), OkHttpClient())
            assertContentEquals(byteArrayOf(1, 2, 3), cache.image("$base/a.jpg"))
            assertContentEquals(byteArrayOf(1, 2, 3), cache.image("$base/a.jpg"))
            // Two reads but one request: the second read came from the cache directory.
            assertEquals(1, requests)
            assertNull(cache.image("$base/missing.jpg"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun textRules() {
        assertNull(TMDBText.sanitizedSearchQuery(" \t "))
        // The NUL, newline and extra spaces collapse into one space between words, and the ends
        // are trimmed.
        assertEquals("the office", TMDBText.sanitizedSearchQuery("  the\u0000 \n office "))
        // 75 minutes gives 1h 15m; under an hour only minutes are shown.
        assertEquals("1h 15m", TMDBText.runtimeString(75))
        assertEquals("45m", TMDBText.runtimeString(45))
        assertEquals("Paul / Narrator", TMDBText.displayPart("  Paul  /\nNarrator "))
        // Leading zeros are dropped from the season and episode. line() accepts lowercase and adds
        // " · " and the title. A label that is not in SxxEyy form passes through unchanged.
        assertEquals("S1E5", EpisodeLabel.display("S01E05"))
        assertEquals("S1E5 · Lord Snow", EpisodeLabel.line("s01e05", "Lord Snow"))
        assertEquals("Special", EpisodeLabel.display("Special"))
        // Month 13 is not a valid date, so utcDate gives null.
        assertNull(CalendarDay.utcDate("2021-13-01"))
    }

    @Test
    fun unreleasedFollowsTheDateElseTheYear() {
        val nextYear = LocalDate.now().year + 1
        // A release date decides when there is one: next year's date is unreleased, and a past
        // date wins over a next-year year string. Without a date the year decides, and a blank
        // year is not unreleased.
        assertTrue(result(1, "A", null, "$nextYear-01-01").isUnreleased)
        assertFalse(result(1, "A", "$nextYear", "2001-01-01").isUnreleased)
        assertTrue(result(1, "A", "$nextYear").isUnreleased)
        assertFalse(result(1, "A", " ").isUnreleased)
    }

    @Test
    fun bestMatchPrefersTitleAndYearThenTitleThenYear() {
        val remake = result(1, "The Office", "2005")
        val original = result(2, "The Office", "2001")
        val other = result(3, "Office Space", "1999")
        // "the office!" with 2001 matches both title and year, giving id 2. With 1990 no year
        // matches, and the remake, the first title match, is returned. "Office" matches neither
        // title exactly, so year 1999 picks id 3.
        assertEquals(2, TMDBSearchResult.bestMatch(listOf(other, remake, original), "the office!", 2001)?.id)
        assertEquals(1, TMDBSearchResult.bestMatch(listOf(other, remake, original), "The Office", 1990)?.id)
        assertEquals(3, TMDBSearchResult.bestMatch(listOf(remake, other), "Office", 1999)?.id)
        assertNull(TMDBSearchResult.bestMatch(emptyList(), "Office", null))
    }
}
