/*
 * Exercises RadarrService, SonarrService, ProwlarrService, ProwlarrAppLinker, LibraryHealthModel
 * and DownloadCompletionLedger. All but the ledger run against an ArrStandIn. The ArrStandIn is
 * seeded from JSON collections, and its collections are read back with state(name) to check what
 * each call wrote. The services find a connection's API key by looking up its id in a shared
 * memory key store, so every connection helper records the stub's key first. Each test opens its
 * own stub in `use`, so the stub is closed even when an assertion fails.
 */
package ai.zallavel.core.arr

import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Radarr, Sonarr and Prowlarr clients, one job each, against the stand-in. */
class ArrClientTest {

    /**
     * Shared by every test in the instance. Each connection's key is stored under that
     * connection's id.
     */
    private val keys = memoryKeys()

    /**
     * Builds a connected connection with profile 4 and root "/movies", then stores the stub's key
     * under its id. `copy` keeps that id, so a copied connection still finds the key.
     */
    private fun radarr(stub: ArrStandIn) = RadarrConnection(serverURL = stub.url, isConnected = true, qualityProfileId = 4, rootFolderPath = "/movies")
        .also { keys.set(it.id, stub.key) }

    private fun sonarr(stub: ArrStandIn) = SonarrConnection(serverURL = stub.url, isConnected = true, qualityProfileId = 4, rootFolderPath = "/tv")
        .also { keys.set(it.id, stub.key) }

    /**
     * Turns a JSON array's text into a list of its objects, for reading stub collections.
     */
    private fun array(text: String) = JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun addingAMovieUsesTheConnectionsChoicesAndRefusesARepeat() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            stub.seed("""{"catalogue": [{"tmdbId": 603, "title": "The Matrix", "year": 1999}]}""")
            val service = RadarrService(keys)
            val conn = radarr(stub).copy(defaultMinimumAvailability = "inCinemas", searchOnAdd = false)
            // The profile id, root folder and minimum availability come from the connection.
            // searchOnAdd = false arrives as addOptions.searchForMovie = false.
            service.addMovie(603, conn)
            val added = array(stub.state("movie")).single()
            assertEquals(listOf(4, "/movies", "inCinemas"), listOf(added.getInt("qualityProfileId"), added.getString("rootFolderPath"), added.getString("minimumAvailability")))
            assertFalse(added.getJSONObject("addOptions").getBoolean("searchForMovie"))
            // Adding the same tmdbId again throws ItemAlreadyExists instead of creating a second
            // record.
            assertFailsWith<IntegrationError.ItemAlreadyExists> { service.addMovie(603, conn) }
            assertEquals(listOf(603), service.fetchAllMovies(conn).map { it.tmdbId })
        }
    }

    @Test
    fun queueRowsAreReadWithTheirTitlesAndRemoved() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            stub.seed("""{"movie": [{"title": "Heat", "tmdbId": 949}], "queue": [{"movieId": 1, "title": "Heat.1995.1080p", "downloadId": "D1"}]}""")
            val service = RadarrService(keys)
            val conn = radarr(stub)
            val item = service.fetchQueue(conn).single()
            assertEquals(listOf("Heat.1995.1080p", "Heat", "D1"), listOf(item.title, item.movieTitle, item.downloadId))
            assertEquals(listOf(1), service.getQueue(conn))
            // The first delete removes the row and returns true. The second finds nothing and
            // returns false.
            assertTrue(service.deleteQueueItem(item, conn))
            assertFalse(service.deleteQueueItem(item, conn))
        }
    }

    @Test
    fun historyAndParsingNameTheEpisodeAFileCameFrom() = runBlocking {
        ArrStandIn("sonarr").use { stub ->
            stub.seed(
                """{"series": [{"title": "Night Shift", "tvdbId": 7, "tmdbId": 70, "path": "/tv/Night Shift"}],
                    "episode": [{"seriesId": 1, "seasonNumber": 1, "episodeNumber": 2, "title": "Two"}],
                    "history": [{"seriesId": 1, "episodeId": 1, "eventType": "grabbed", "sourceTitle": "Night.Shift.S01E02.1080p.WEB", "downloadId": "AB", "date": "2026-01-02T00:00:00Z"}]}""",
            )
            val service = SonarrService(keys)
            val conn = sonarr(stub)
            assertEquals(SonarrHistoryMatch(1, 2, "Two", "AB"), service.findEpisodeInHistory("Night Shift S01E02 1080p WEB.mkv", 1, conn))
            assertNull(service.findEpisodeInHistory("Night.Shift.S01E03.mkv", 1, conn))
            assertEquals(SonarrParseResult(1, 1, listOf(2), emptyList(), false), service.parseTitle("Night.Shift.S01E02.mkv", conn))
            // Only the one grabbed row falls after the given instant, so one entry is returned.
            assertEquals(1, service.fetchHistory(conn, Instant.parse("2026-01-01T00:00:00Z")).size)
            // tmdbId 70 belongs to the first seeded series, which the stub numbers 1.
            assertEquals(1, service.findSeriesId(70, conn))
        }
    }

    @Test
    fun blocklistingFailsTheLatestGrabAndSearchesAgain() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            stub.seed(
                """{"movie": [{"title": "Heat", "tmdbId": 949}], "history": [
                    {"movieId": 1, "eventType": "grabbed", "sourceTitle": "Heat.Old"},
                    {"movieId": 1, "eventType": "grabbed", "sourceTitle": "Heat.New"}]}""",
            )
            val service = RadarrService(keys)
            assertTrue(service.blocklistAndSearch(949, radarr(stub)))
            // No movie has tmdbId 1, so the call returns false and adds neither a blocklist entry
            // nor a command, as the single-entry checks below confirm.
            assertFalse(service.blocklistAndSearch(1, radarr(stub)))
            assertEquals(listOf("Heat.New"), array(stub.state("blocklist")).map { it.getString("sourceTitle") })
            assertEquals("MoviesSearch", array(stub.state("command")).single().getString("name"))
        }
    }

    @Test
    fun animeSeriesCarryTheTagOfTheirAudioAndOnlyChosenEpisodesStopBeingMonitored() = runBlocking {
        ArrStandIn("sonarr").use { stub ->
            stub.seed(
                """{"catalogue": [{"title": "Heavy Knight", "tvdbId": 11, "tmdbId": 110}],
                    "episode": [{"seriesId": 1, "seasonNumber": 1, "episodeNumber": 1, "monitored": true},
                                {"seriesId": 1, "seasonNumber": 1, "episodeNumber": 2, "monitored": true}]}""",
            )
            val service = SonarrService(keys)
            val conn = sonarr(stub)
            val id = service.addSeries(110, 11, conn, isAnime = true, preferenceOverride = "dubbed")
            assertEquals(id, service.addSeries(110, 11, conn, isAnime = true))
            // Maps the series' tag ids to labels through the stub's tag collection. getValue
            // throws if the series carries an id that has no tag row.
            suspend fun labels(): Set<String> {
                val tags = array(stub.state("tag")).associate { it.getInt("id") to it.getString("label") }
                return service.fetchSeries(id, conn).tags.map(tags::getValue).toSet()
            }
            assertEquals("anime", service.fetchSeries(id, conn).seriesType)
            assertEquals(setOf("anime-dubbed"), labels())
            // Retagging for "subbed" replaces the old tag instead of adding a second one.
            service.tagAllAnimeSeriesForPreference(conn, "subbed")
            assertEquals(setOf("anime-subbed"), labels())
            // Only season 1, episode 2 is unmonitored. Episode 1 stays monitored.
            service.unmonitorEpisodes(id, listOf(1 to 2), conn)
            assertEquals(listOf(true, false), service.fetchEpisodes(id, conn).map { it.monitored })
        }
    }

    @Test
    fun trashPushesCanBeRepeatedWithoutDuplicates() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            val service = RadarrService(keys)
            val conn = radarr(stub)
            repeat(2) { service.ensureCustomFormats(conn) }
            val first = service.applyTRaSHQualityProfile(conn, "hd-bluray-web", upgrades = true)
            assertEquals(first, service.applyTRaSHQualityProfile(conn, "hd-bluray-web"))
            assertNull(service.applyTRaSHQualityProfile(conn, "no-such-file"))
            service.applyTRaSHQualitySizes(conn)
            assertEquals(TrashPush.RADARR_FORMATS.size, array(stub.state("customformat")).size)
            val profile = array(stub.state("qualityprofile")).single { it.getString("name") == "HD Bluray + WEB" }
            val allowed = profile.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.getBoolean("allowed") }
            // Items are either groups with a top-level name or single qualities named under
            // "quality", hence the fallback.
            assertEquals(listOf("WEB 720p", "Bluray-720p", "WEB 1080p", "Bluray-1080p"), allowed.map { it.optJSONObject("quality")?.getString("name") ?: it.getString("name") })
            assertEquals(allowed.last().getJSONObject("quality").getInt("id"), profile.getInt("cutoff"))
            // The second push omitted `upgrades` and leaves upgradeAllowed false, so the stored
            // profile reflects the latest push, not the first.
            assertFalse(profile.getBoolean("upgradeAllowed"))
            val bluray = array(stub.state("qualitydefinition")).single { it.getString("title") == "Bluray-1080p" }
            assertEquals(33.8, bluray.getDouble("minSize"))
        }
    }

    @Test
    fun prowlarrAddsIndexersAndLinksTheApps() = runBlocking {
        ArrStandIn("prowlarr").use { prowlarr ->
            val service = ProwlarrService(keys)
            val conn = ProwlarrConnection(serverURL = prowlarr.url).also { keys.set(it.id, prowlarr.key) }
            val schema = JSONObject().put("name", "Nyaa").put("definitionName", "nyaa").put("appProfileId", 0)
            service.addIndexer(schema, conn.serverURL, conn.id)
            assertFailsWith<IntegrationError.ItemAlreadyExists> { service.addIndexer(schema, conn.serverURL, conn.id) }
            assertEquals(listOf("nyaa"), service.fetchIndexers(conn.serverURL, conn.id).map { it.definitionName })

            val radarr = RadarrConnection(serverURL = "http://localhost:7878").also { keys.set(it.id, "rk") }
            val sonarr = SonarrConnection(serverURL = "http://localhost:8989").also { keys.set(it.id, "sk") }
            val source = object : ProwlarrAppLinkSource {
                override fun isDemoMode() = false
                override val prowlarrConnection = conn
                override val radarrConnection = radarr
                override val sonarrConnection = sonarr
            }
            val linker = ProwlarrAppLinker(source, keys)
            // Two reconciles leave two applications, not four, and both apps report Linked.
            repeat(2) { linker.reconcile() }
            assertEquals(mapOf("Radarr" to ProwlarrAppLinker.Status.Linked, "Sonarr" to ProwlarrAppLinker.Status.Linked), linker.statuses.value)
            val apps = array(prowlarr.state("applications"))
            assertEquals(2, apps.size)
            val sonarrApp = apps.single { it.getString("implementation") == "Sonarr" }
            // Disabling sync directly on the stub's application makes applyAll report SyncDisabled
            // for that app.
            service.call(conn.serverURL, conn.id, "PUT", "/api/v1/applications/${sonarrApp.getInt("id")}", sonarrApp.put("syncLevel", "disabled"))
            linker.applyAll(conn)
            assertEquals(ProwlarrAppLinker.Status.SyncDisabled, linker.statuses.value["Sonarr"])
        }
    }

    @Test
    fun libraryHealthListsDriftAndMistypedShowsAndFixesTheSafeOnes() = runBlocking {
        ArrStandIn("sonarr").use { stub ->
            stub.seed(
                """{"rootfolder": [{"path": "/media/Shows-Anime"}],
                    "series": [{"title": "Shadow Realm", "tvdbId": 1, "path": "/media/Shows-Anime/Shadow Realm", "seriesType": "standard"},
                               {"title": "Loose", "tvdbId": 2, "path": "/elsewhere/Loose", "seriesType": "standard"}]}""",
            )
            val sonarr = SonarrService(keys)
            val conn = sonarr(stub)
            sonarr.call(conn.serverURL, conn.id, "PUT", "/api/v3/config/downloadclient/1", JSONObject().put("enableCompletedDownloadHandling", false))
            val model = LibraryHealthModel({ LibraryHealthModel.instances(conn, null, sonarr, RadarrService(keys)) })
            model.check()
            val before = model.state.value
            assertEquals(
                listOf("Sonarr settings changed", "1 show could not be checked", "Shadow Realm is typed standard"),
                before.rows.map { it.title },
            )
            assertTrue(before.checkedAny)
            model.fixAllSafe()
            assertEquals(listOf("1 show could not be checked"), model.state.value.rows.map { it.title })
            assertEquals("Ran 2 fixes.", model.state.value.lastFixMessage)
            assertEquals("anime", sonarr.fetchSeries(1, conn).seriesType)
            assertFalse(LibraryHealthModel.instances(null, null, sonarr, RadarrService(keys)).isNotEmpty())
        }
    }

    @Test
    fun theLedgerKeepsEarlierPlacementsAcrossRestarts() {
        val file = File(Files.createTempDirectory("ledger").toFile(), "downloadCompletionLedger.json")
        DownloadCompletionLedger(file).recordPlacement("radarr", "A", Instant.parse("2026-01-01T00:00:00Z"))
        DownloadCompletionLedger(file).apply {
            recordPlacement("sonarr", "B", Instant.parse("2026-01-02T00:00:00Z"))
            recordPlacement("sonarr", null, Instant.now())
        }
        assertEquals(setOf("radarr:A", "sonarr:B"), JSONObject(file.readText()).keySet())
    }
}
