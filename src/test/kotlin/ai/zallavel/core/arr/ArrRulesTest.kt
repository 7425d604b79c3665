/*
 * Pins down the rules of the Radarr and Sonarr integration and one live connection check. It
 * covers parsing queue answers, mapping HTTP statuses and network exceptions to IntegrationError,
 * and choosing a profile and root. It also covers quality size lookup, anime detection, library
 * audits and health scans, saved-connection JSON round trips and release-name keys. Most tests
 * call companion or object functions directly with literal inputs, so they need no server. Only
 * the connection test starts an ArrStandIn process, and use closes it even when an assertion
 * fails.
 */
package ai.zallavel.core.arr

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ArrRulesTest {

    @Test
    fun queueAnswersAreReadPagedOrBare() {
        // The paged form wraps items in records. The expected item takes its fourth field from
        // movie.title, so the release title and the movie's own title are kept apart.
        val paged = """{"page":1,"records":[{"id":7,"movieId":3,"title":"Heat.1995","movie":{"title":"Heat"},"downloadId":"X"}]}"""
        assertEquals(listOf(RadarrQueueItem(7, 3, "Heat.1995", "Heat", "X")), RadarrService.parseQueue(paged))
        val bare = """[{"id":8,"seriesId":2,"episodeId":5,"title":"Show.S01E01"}]"""
        // A bare array is accepted too. The last two fields are absent from the JSON and come back
        // null rather than failing the parse.
        assertEquals(listOf(SonarrQueueItem(8, 2, 5, "Show.S01E01", null, null)), SonarrService.parseQueue(bare))
        // A paged answer with no records array yields an empty list, not an error.
        assertEquals(emptyList(), RadarrService.parseQueue("""{"page":1}"""))
    }

    @Test
    fun answersAndBrokenExchangesMapToTheirErrors() {
        // A 2xx such as 201 maps to no error, whatever the body.
        assertNull(MediaServerServiceBase.errorFor(201, ""))
        assertEquals(IntegrationError.AuthenticationFailed, MediaServerServiceBase.errorFor(403, ""))
        assertIs<IntegrationError.ItemAlreadyExists>(MediaServerServiceBase.errorFor(409, ""))
        // For an array body, the errorMessage of its entry follows the status, giving the message
        // "HTTP 400: Path is already configured".
        val refused = MediaServerServiceBase.errorFor(400, """[{"errorMessage":"Path is already configured"}]""")
        assertEquals("HTTP 400: Path is already configured", refused?.message)
        // An object body's message field is used the same way for a 500.
        assertEquals("HTTP 500: boom", MediaServerServiceBase.errorFor(500, """{"message":"boom"}""")?.message)
        // Only a refused connection counts as unreachable; a timeout and a plain IOException both
        // map to ConnectionFailed.
        assertEquals(IntegrationError.ServerNotReachable, MediaServerServiceBase.networkError(ConnectException()))
        assertEquals(IntegrationError.ConnectionFailed, MediaServerServiceBase.networkError(SocketTimeoutException()))
        assertEquals(IntegrationError.ConnectionFailed, MediaServerServiceBase.networkError(IOException()))
    }

    @Test
    fun aServerAnsweringAsAnotherAppIsNoMatchAndABadAddressIsUnreachable() = runBlocking {
        // The process answers as sonarr, so Radarr's check returns false instead of throwing.
        // Sonarr's check succeeds even with a trailing slash on the URL.
        ArrStandIn("sonarr").use { stub ->
            assertFalse(RadarrService(memoryKeys()).testConnection(stub.url, stub.key))
            assertTrue(SonarrService(memoryKeys()).testConnection(stub.url + "/", stub.key))
        }
        // An address that cannot be parsed is thrown as ServerNotReachable rather than returned as
        // false.
        assertFailsWith<IntegrationError.ServerNotReachable> { RadarrService(memoryKeys()).testConnection("not a url", "k") }
    }

    @Test
    fun theRecommendationTakesTheFirstProfileNamingTheTierAndTheFirstRoot() {
        val roots = listOf(RootFolder(1, "/a"), RootFolder(2, "/b"))
        val profiles = listOf(QualityProfile(1, "Any"), QualityProfile(4, "HD-1080p"), QualityProfile(6, "HD - 720p/1080p"))
        val options = TrashGuidesOptions(roots, profiles)
        // Profiles are tried in list order, and the first whose name matches a tier word wins.
        // Here "hd-1080p" matches "HD-1080p" despite case, ahead of id 6, and it is paired with
        // the first root.
        assertEquals(QualityProfile(4, "HD-1080p") to roots[0], TrashGuidesService.recommend(options, listOf("1080p", "hd-1080p")))
        // When no profile names any tier word, the first profile, id 1, is taken.
        assertEquals(1, TrashGuidesService.recommend(options, listOf("4k", "2160p")).first.id)
        // With no root folders there is nothing to pair, so the call throws
        // IntegrationError.Unknown.
        assertFailsWith<IntegrationError.Unknown> { TrashGuidesService.recommend(options.copy(rootFolders = emptyList()), listOf("any")) }
    }

    @Test
    fun trashSizesGoByResolutionWithRemuxApart() {
        // Sizes come back as a triple; for WEBDL-1080p it is 33.8, 1999.0, 2000.0.
        assertEquals(Triple(33.8, 1999.0, 2000.0), TrashPush.size("WEBDL-1080p", TrashPush.MOVIE_SIZES))
        // Remux-1080p has its own row, apart from the other 1080p qualities.
        assertEquals(136.8, TrashPush.size("Remux-1080p", TrashPush.MOVIE_SIZES)?.first)
        // A name that is not in the table returns null rather than falling back to its resolution.
        assertNull(TrashPush.size("Remux-1080p Extra", TrashPush.MOVIE_SIZES))
        // A series server names its remux qualities with the remux word last.
        assertEquals(69.1, TrashPush.size("Bluray-1080p Remux", TrashPush.SERIES_SIZES)?.first)
        // Anime has its own table, giving 7.5 for HDTV-1080p.
        assertEquals(7.5, TrashPush.size("HDTV-1080p", TrashPush.ANIME_SIZES)?.first)
        // A quality with no resolution, such as DVD, has no row.
        assertNull(TrashPush.size("DVD", TrashPush.SERIES_SIZES))
    }

    @Test
    fun animeIsTmdbsHintOrAJapaneseAnimation() = runBlocking {
        // The lambda returns fixed facts in place of a lookup, so each case tests only the
        // decision on those facts.
        suspend fun anime(facts: SonarrService.TvAnimeFacts) = SonarrService.detectAnime(1) { _, _ -> facts }
        // An explicit true hint decides alone, with no country or genres given.
        assertTrue(anime(SonarrService.TvAnimeFacts("A", null, null, true)))
        // With no hint, a "jp" origin, matched regardless of case, together with an Animation
        // genre counts as anime.
        assertTrue(anime(SonarrService.TvAnimeFacts("B", listOf("jp"), listOf("Animation", "Drama"), null)))
        // An explicit false hint with a US origin gives false even with Animation.
        assertFalse(anime(SonarrService.TvAnimeFacts("C", listOf("US"), listOf("Animation"), false)))
        // A JP origin without Animation is not enough.
        assertFalse(anime(SonarrService.TvAnimeFacts("D", listOf("JP"), listOf("Drama"), null)))
    }

    @Test
    fun theAuditFlagsShowsInAnimeFoldersAndMoviesOutsideTheRoots() {
        val roots = listOf(RootFolder(1, "E:\\Media\\Shows-Anime"), RootFolder(2, "/tv"))
        fun show(id: Int, path: String?, type: String) = SonarrSeries(id, "S$id", null, path, id, null, type, emptyList())
        // The series audit returns a pair. The first part holds the flagged shows: standard-typed
        // shows lying under the Shows-Anime root. The second holds the titles of shows under no
        // root at all.
        val (findings, unchecked) = ArrLibraryAudit.series(
            listOf(show(1, "E:/Media/Shows-Anime/One", "standard"), show(2, "E:\\Media\\Shows-Anime\\Two", "anime"), show(3, "/tv/Three", "standard"), show(4, "/other/Four", "standard"), show(5, "/tvx/Five", "standard")),
            roots,
        )
        // Show 1 is flagged because its forward-slash path still falls under the backslash root.
        // Show 2 is already typed anime, and show 3 sits in a plain root.
        assertEquals(listOf(1), findings.map { it.id })
        // Show 5 shows that roots match by path segment: /tvx/Five is not under /tv.
        assertEquals(listOf("S4", "S5"), unchecked)
        fun movie(path: String) = RadarrMovie(0, 0, "M", null, path, true, true)
        // Two of the three movies lie outside the roots, and their shared parent D:\Torrents is
        // listed once.
        val outside = ArrLibraryAudit.movies(listOf(movie("/movies/A"), movie("D:\\Torrents\\B"), movie("D:\\Torrents\\C")), listOf(RootFolder(1, "/movies")))
        assertEquals(ArrLibraryAudit.MovieFinding(2, 3, listOf("D:\\Torrents")), outside)
        // A trailing slash on the root still matches, and with nothing outside the result is null.
        assertNull(ArrLibraryAudit.movies(listOf(movie("/movies/A")), listOf(RootFolder(1, "/movies/"))))
    }

    @Test
    fun theScanFindsUnimportedLooseAndDuplicatedFiles() {
        // The temporary tree holds a video inside the title folder, a text file beside it and a
        // video directly under the root.
        val root = Files.createTempDirectory("lib").toFile()
        File(root, "Heat (1995)").mkdirs()
        File(root, "Heat (1995)/Heat.1995.mkv").writeText("x")
        File(root, "Heat (1995)/notes.txt").writeText("x")
        File(root, "loose.mp4").writeText("x")
        // Heat has no imported file although its folder holds one. The two Cabin entries differ in
        // case and path.
        val items = listOf(
            LibraryHealthScan.Item("Heat", File(root, "Heat (1995)").path, hasFile = false),
            LibraryHealthScan.Item("Cabin", "/a/Cabin", hasFile = true),
            LibraryHealthScan.Item("cabin", "/b/Cabin", hasFile = true),
        )
        // A root that does not exist is passed too and adds nothing to the result.
        val result = LibraryHealthScan.scan(items, listOf(root.path, "/not/here"))
        // Only the video in an unimported title's folder is located; notes.txt is not listed.
        assertEquals(listOf(File(root, "Heat (1995)/Heat.1995.mkv").path), result.located)
        // A video directly under a root belongs to no title's folder.
        assertEquals(listOf(File(root, "loose.mp4").path), result.unmapped)
        // Titles equal apart from case form one duplicate, named with the first entry's spelling.
        assertEquals(listOf(LibraryHealthScan.Duplicate("Cabin", listOf("/a/Cabin", "/b/Cabin"))), result.duplicates)
        // scanRows gives one row for each kind of finding here, in the order located, unmapped,
        // duplicates.
        assertEquals(listOf("1 file not imported", "1 file outside any title's folder", "Cabin is in 2 places"), LibraryHealthModel.scanRows(result).map { it.title })
    }

    @Test
    fun savedConnectionsReadBackAndBadOnesAreAbsent() {
        // Fields beyond the URL are set so the round trip also covers a list and the enum.
        val conn = SonarrConnection(serverURL = "http://x", animePreference = "dubbed", availabilityFallbackTiers = listOf(9, 3), syncMode = SyncMode.TWO_WAY)
        assertEquals(conn, SonarrConnection.fromJsonString(conn.toJson().toString()))
        // JSON lacking an id, and text that is not JSON, both give null instead of throwing.
        assertNull(SonarrConnection.fromJsonString("{\"name\":\"no id\"}"))
        assertNull(RadarrConnection.fromJsonString("not json"))
        // The short preference "sub" is read as "subbed".
        assertEquals("subbed", conn.copy(animePreference = "sub").effectiveAnimePreference)
        // A blank root path leaves the connection not fully configured, even with a profile
        // chosen.
        assertFalse(RadarrConnection(serverURL = "http://x", qualityProfileId = 1, rootFolderPath = " ").isFullyConfigured)
    }

    @Test
    fun releaseNamesCompareWithoutFoldersExtensionsOrPunctuation() {
        // Folders, the extension, and dots versus spaces all drop out of the key.
        assertEquals(releaseKey("Heat 1995 1080p"), releaseKey("D:\\dl\\Heat.1995.1080p.mkv"))
        // The quality token stays in the key, so 720p and 1080p releases differ.
        assertFalse(releaseKey("Heat.1995.720p") == releaseKey("Heat.1995.1080p"))
    }
}
