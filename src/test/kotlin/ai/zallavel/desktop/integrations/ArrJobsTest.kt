/*
 * Exercises the Radarr, Sonarr and Prowlarr work behind Settings › Integrations through the
 * desktop classes, against local arr servers opened by ArrStandIn, which can be seeded and report
 * their state back. Every test builds its services over one in-memory key store and one settings
 * file, and settings() reopens that file on each call, so a new ArrConnections shows only what was
 * persisted. The cases cover saved and demo connections, connect failures, root folders that
 * follow the watch folder, local Prowlarr adoption, the indexer browser, a TRaSH wizard round trip
 * and the fallback sentence.
 */
package ai.zallavel.desktop.integrations

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.arr.ArrStandIn
import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.arr.memoryKeys
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.stack.LocalProwlarr
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The arr jobs of Settings › Integrations, through the desktop code that runs them. */
class ArrJobsTest {

    /**
     * API keys live only in memory and are set by connection id, so a connection finds its key
     * through this store.
     */
    private val keys = memoryKeys()
    /**
     * The test framework makes a new instance for each test, so each test gets its own temp
     * settings file.
     */
    private val settingsFile = File(Files.createTempDirectory("arr-settings").toFile(), "settings.json")

    /**
     * Returns a new SettingsStore over the same file on every call, so it reads back only what was
     * written to that file.
     */
    private fun settings() = offlineSettings(FileKeyValueStore(settingsFile), keys)

    /**
     * The Radarr and Sonarr services are shared with TrashGuidesService, and the Prowlarr linker
     * works on the same connections.
     */
    private fun deps(settings: SettingsStore): ArrUiDeps {
        val connections = ArrConnections(settings)
        val radarr = RadarrService(keys)
        val sonarr = SonarrService(keys)
        return ArrUiDeps(settings, connections, radarr, sonarr, ProwlarrService(keys), TrashGuidesService(radarr, sonarr), ProwlarrAppLinker(connections, keys))
    }

    @Test
    fun savedConnectionsComeBackAndADemoNeverReachesTheSettings() {
        val real = RadarrConnection(serverURL = "http://nas:7878", isConnected = true, qualityProfileId = 4, rootFolderPath = "/m")
        // Saved through one ArrConnections and read back through another built on fresh settings.
        ArrConnections(settings()).saveRadarr(real)
        val connections = ArrConnections(settings())
        assertEquals(real, connections.radarr)
        // Demo connections change what radarr returns, with root folder /movies, while realRadarr
        // and the persisted settings keep the saved one; clearing restores it.
        connections.injectDemoConnections()
        assertEquals("/movies", connections.radarr?.rootFolderPath)
        assertEquals(real, connections.realRadarr)
        assertEquals(real, ArrConnections(settings()).radarr)
        connections.clearDemoConnections()
        assertEquals(real, connections.radarr)
        // No Prowlarr was ever saved, so a fresh read finds none.
        assertEquals(null, ArrConnections(settings()).prowlarr)
    }

    @Test
    fun aFailedConnectMarksTheFieldAtFault() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            val service = RadarrService(keys)
            // The server's own key passes; the wrong key must fail with
            // IntegrationError.AuthenticationFailed.
            assertTrue(service.testConnection(stub.url, stub.key))
            val refused = runCatching { service.testConnection(stub.url, "wrong") }.exceptionOrNull()
            assertEquals(IntegrationError.AuthenticationFailed, refused)
            val failure = ConnectionFailure.describing(refused, "Radarr", stub.url)
            // An authentication failure marks the API key field and leaves the server URL field
            // unmarked.
            assertEquals(listOf(true, false), listOf(failure.marksAPIKey, failure.marksServerURL))
            assertEquals("Authentication Failed", failure.text.title)
        }
        // An address the test expects nothing to answer; both describers report Server Not
        // Reachable, and the key is not marked.
        val dead = runCatching { RadarrService(keys).testConnection("http://127.0.0.1:1", "k") }.exceptionOrNull()
        assertEquals("Server Not Reachable", ArrPageFailure.describing(dead, "Radarr", "http://127.0.0.1:1").title)
        assertFalse(ConnectionFailure.describing(dead, "Radarr", "http://127.0.0.1:1").marksAPIKey)
    }

    @Test
    fun aLocalServersRootFolderFollowsTheWatchFolder() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            val settings = settings()
            val watch = Files.createTempDirectory("watch").toFile().path
            // The watch folder is stored before the jobs start, so ArrRootFolders has a folder to
            // apply.
            settings.storeWatcherDirectories(listOf(watch))
            val deps = deps(settings)
            // The connection has no root folder yet, and its key is set under its id.
            val conn = RadarrConnection(serverURL = stub.url, isConnected = true).also { keys.set(it.id, stub.key) }
            deps.connections.saveRadarr(conn)
            val scope = CoroutineScope(Dispatchers.Default)
            try {
                // start launches its work in scope; the loop waits up to 10 s for the saved root
                // folder, and cancelling the scope in finally stops that work even on a timeout.
                ArrRootFolders.start(scope, settings, deps)
                withTimeout(10_000) { while (deps.connections.radarr?.rootFolderPath == null) delay(50) }
            } finally {
                scope.cancel()
            }
            assertEquals(watch, deps.connections.radarr?.rootFolderPath)
            // The server's rootfolder state is a JSON array whose paths are read out in order; it
            // must hold the watch folder alone.
            assertEquals(listOf(watch), JSONArray(stub.state("rootfolder")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("path") } })
        }
    }

    @Test
    fun aProwlarrOnThisPcIsConnectedFromItsConfigOnceRadarrHereIs() = runBlocking {
        ArrStandIn("prowlarr").use { stub ->
            val deps = deps(settings())
            // Takes the port after the last colon of the server URL.
            val port = stub.url.substringAfterLast(':')
            val programData = Files.createTempDirectory("programdata").toFile()
            // Writes a Prowlarr config.xml with that port and key under the temp program data
            // folder, where adopt is given to look.
            File(programData, "Prowlarr").apply { mkdirs() }.resolve("config.xml")
                .writeText("<Config><Port>$port</Port><ApiKey>${stub.key}</ApiKey></Config>")
            // With no Radarr saved adopt returns false; once a Radarr on this machine is saved it
            // connects, using localhost and the port from the config.
            assertFalse(LocalProwlarr.adopt(deps, programData))
            deps.connections.saveRadarr(RadarrConnection(serverURL = "http://127.0.0.1:7878", isConnected = true))
            assertTrue(LocalProwlarr.adopt(deps, programData))
            assertEquals("http://localhost:$port", deps.connections.prowlarr?.serverURL)
        }
    }

    @Test
    fun theIndexerBrowserLoadsAddsAndKnowsWhatProwlarrAlreadyHas() = runBlocking {
        ArrStandIn("prowlarr").use { stub ->
            stub.seed(
                """{"indexerschema": [
                    {"name": "Nyaa", "definitionName": "nyaa", "protocol": "torrent", "privacy": "public", "language": "en-US",
                     "capabilities": {"categories": [{"id": 5070, "name": "TV/Anime"}]}},
                    {"name": "1337x", "definitionName": "1337x", "protocol": "torrent", "privacy": "public", "language": "en-US",
                     "capabilities": {"categories": [{"id": 2000, "name": "Movies"}]}}],
                   "indexer": [{"name": "1337x", "definitionName": "1337x", "appProfileId": 1}]}""",
            )
            val conn = ProwlarrConnection(serverURL = stub.url).also { keys.set(it.id, stub.key) }
            var reconciled = 0
            val scope = CoroutineScope(Dispatchers.Default)
            val vm = ProwlarrIndexerBrowserViewModel(ProwlarrService(keys), conn, scope, { reconciled++ })
            vm.loadSchemas()
            assertEquals(null, vm.loadError)
            // Only nyaa is recommended as not yet added, because 1337x is already there.
            assertEquals(listOf("nyaa"), vm.recommendedNotAdded.map { it.definitionName })
            vm.addBulk(vm.allSchemas)
            // A bulk add of both schemas adds nyaa, skips the existing 1337x and fails none.
            assertEquals(BulkAddState.Complete(added = 1, skipped = 1, failed = 0), vm.bulkAddState)
            vm.addIndexer(vm.allSchemas.first { it.definitionName == "nyaa" })
            assertEquals(emptyMap(), vm.addErrors)
            assertEquals(setOf("nyaa", "1337x"), vm.existingDefinitionNames)
            // The reconcile callback ran twice in all across the bulk add and the single add.
            assertEquals(2, reconciled)
            vm.prepareExport()
            // The export holds both indexers.
            assertEquals(2, JSONArray(String(vm.exportData!!)).length())
            scope.cancel()
        }
    }

    @Test
    fun theWizardReloadsTheChoicesItApplied() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            stub.seed("""{"rootfolder": [{"path": "/movies"}]}""")
            val deps = deps(settings())
            val conn = RadarrConnection(serverURL = stub.url, isConnected = true).also { keys.set(it.id, stub.key) }
            val trash = deps.trashGuides
            val options = trash.fetchRadarrOptions(conn, stub.key)
            // Starts from the recommended configuration for the UHD 4K keywords and overrides four
            // choices, which the reloaded wizard must then show.
            val config = trash.getRecommendedRadarrConfiguration(options, TrashQualityTier.UHD_4K.profileKeywords).copy(
                minimumAvailability = TrashMinimumAvailability.IN_CINEMAS.configuration,
                radarrSearchOnAdd = false,
                radarrSyncMode = SyncMode.TWO_WAY,
                radarrQualityProfile = TrashQualityTier.UHD_4K.raw,
            )
            val applied = trash.applyRadarrConfiguration(conn, stub.key, config)
            // The applied connection must come back with quality profile 5 and the seeded root
            // folder.
            assertEquals(listOf<Any?>(5, "/movies"), listOf(applied.qualityProfileId, applied.rootFolderPath))
            val state = TrashWizardState(ArrServerType.RADARR).also { it.load(applied, null) }
            assertEquals(
                listOf<Any>(TrashQualityTier.UHD_4K, TrashMinimumAvailability.IN_CINEMAS, false, SyncMode.TWO_WAY),
                listOf(state.qualityTier, state.minimumAvailability, state.searchOnAdd, state.syncMode),
            )
            // The loaded state matches what was applied, so it reports no changes, and progress is
            // back to null once the apply is done.
            assertFalse(state.hasChanges())
            assertEquals(null, trash.progress.value)
        }
    }

    @Test
    fun theFallbackSentenceWalksTheSeederTiersDownToTheMinimum() {
        // Tiers 5, 15, 1, 10, 10 with a minimum of 5 come out as 15, then 10, then 5: ordered
        // downward, the duplicate 10 merged, and 1, below the minimum, left out.
        assertEquals(
            "If Radarr has grabbed nothing after 5 minutes, ZallaVel picks a release itself: first one at least 15 " +
                "people are sharing, then 10, then 5, never below your minimum of 5.",
            ArrFormText.fallbackSummary("Radarr", listOf(5, 15, 1, 10, 10), 5),
        )
        // A single tier of 3 under a minimum of 20 gives one sentence at 20, with no first and no
        // never below.
        assertEquals(
            "If Sonarr has grabbed nothing after 5 minutes, ZallaVel picks a release itself: one at least 20 people are sharing.",
            ArrFormText.fallbackSummary("Sonarr", listOf(3), 20),
        )
    }
}
