/*
 * Checks UpdateFeed.parse and AppVersion over JSON built by feed(). A relative url resolves
 * against the feed's own host, which follows FEED_URL_SETTING when that property is set. parse
 * returns null for a download on any other host or for a checksum of the wrong length.
 */
package ai.zallavel.desktop.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateFeedTest {
    private val sha = "AB".repeat(32)

    /**
     * size lets a test replace size_bytes with size, and both are expected to read as 42.
     */
    private fun feed(url: String, size: String = "\"size_bytes\": 42") =
        """{"version": "1.1.0", $size, "sha256": "$sha", "url": "$url", "minimum_version": "1.0.5",
            "notes": [{"version": "1.0.9", "new": ["old"]}, {"version": "1.1.0", "date": "2026-05-03", "new": [" Tour ", ""]}]}"""

    @Test
    fun aFeedIsReadOnlyWithADownloadOnItsOwnSite() {
        // notesSince 1.0.9 keeps only later versions, and note lines are trimmed with blanks
        // dropped, so [" Tour ", ""] reads as [Tour].
        val parsed = UpdateFeed.parse(feed("/download/windows/ZallaVel-1.1.0.msi", "\"size\": 42"))!!
        assertEquals("https://downloads.example/download/windows/ZallaVel-1.1.0.msi", parsed.url)
        assertEquals(42, parsed.size)
        assertEquals(sha.lowercase(), parsed.sha256)
        assertEquals(listOf("1.1.0"), parsed.notesSince("1.0.9").map { it.version })
        assertEquals(listOf("Tour"), parsed.notes.last().new)
        // minimum_version 1.0.5 makes the update required for 1.0.4 but not for 1.0.5 itself.
        assertTrue(parsed.isRequiredFor("1.0.4"))
        assertFalse(parsed.isRequiredFor("1.0.5"))
        // A host that only begins with the allowed one, and a scheme-relative url, are both
        // refused.
        assertNull(UpdateFeed.parse(feed("https://downloads.example.evil/z.msi")))
        assertNull(UpdateFeed.parse(feed("//elsewhere.example/z.msi")))
        assertNull(UpdateFeed.parse(feed("/z.msi").replace(sha, "12")))
    }

    @Test
    fun aFeedPointedElsewhereServesItsDownloadsFromItsOwnHost() {
        // A JVM-wide system property, so the finally block clears it before later parses run.
        System.setProperty(UpdateFeed.FEED_URL_SETTING, "http://127.0.0.1:8099/download/windows/latest.json")
        try {
            assertEquals("http://127.0.0.1:8099/z.msi", UpdateFeed.parse(feed("/z.msi"))!!.url)
            assertNull(UpdateFeed.parse(feed("https://downloads.example/z.msi")))
        } finally {
            System.clearProperty(UpdateFeed.FEED_URL_SETTING)
        }
    }

    @Test
    fun versionsCompareByNumberWithMissingPartsAsZero() {
        // Parts compare as numbers, so 10 beats 9; 0.1 equals 0.1.0; and against bad, isNewer is
        // false.
        assertTrue(AppVersion.isNewer("1.0.10", "1.0.9"))
        assertEquals(0, AppVersion.compare("0.1", "0.1.0"))
        assertFalse(AppVersion.isNewer("1.1.0", "bad"))
    }
}
