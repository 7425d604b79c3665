package ai.zallavel.desktop.pipeline

import ai.zallavel.core.arr.ArrStandIn
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.memoryKeys
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.pipeline.CloudKitHealthMonitor
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.HouseholdMemberRef
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PipelineSubtitleRetryQueue
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.addToWatchlist
import ai.zallavel.core.pipeline.watchlist.loadItems
import ai.zallavel.core.pipeline.watchlist.updateItemStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.DeviceStateServerClient
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.detail.retryItem
import ai.zallavel.desktop.integrations.ArrConnections
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The watchlist, its event log and the status loop, as the pipeline graph joins them, against the stand-ins. */
class PipelineJobsTest {

    private val install = StandIn.install()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val radarrStub = ArrStandIn("radarr")
    private val keys = memoryKeys()
    /**
     * Notifications are denied and every post reports false, so no test depends on a notification
     * being shown.
     */
    private val notifier = object : Notifier {
        override fun authorization() = NotificationAuthorization.DENIED
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = false
    }
    /**
     * Settings over a memory store, with a login item that does nothing.
     */
    private val settings = SettingsStore(MemoryStore(), keys, object : LoginItem {
        override fun isRegistered() = false
        override fun register() {}
        override fun unregister() {}
    }, notifier)

    /**
     * The NetworkMonitor probe reads this flag. Volatile makes a write from the test visible to
     * whichever thread runs the probe.
     */
    @Volatile private var online = true

    /**
     * Signs in on first use and then reuses that id. The household, the server clients and the
     * asserts all go through it.
     */
    private val userId: String by lazy { runBlocking { install.auth.ensureSignedIn().userId!! } }
    /**
     * A one-person household owned by the signed-in user, so every fetch asks for that user's
     * items only.
     */
    private val household = object : PipelineHousehold {
        override val changes = MutableSharedFlow<Unit>()
        override val userId get() = this@PipelineJobsTest.userId
        override val clientId = "test-client"
        override fun isHouseholdOwner() = true
        override val householdUserIds get() = setOf(userId)
        override val householdMembers = emptyList<HouseholdMemberRef>()
        override fun knownName(userId: String?): String? = null
    }

    private val watchlistServer = WatchlistServerClient(install.transport, { listOf(userId) }, MemoryStore(), { false })
    private val events = PipelineEventServerClient(install.transport)
    private val cloudKit = WatchlistCloudKitManager(watchlistServer, household, MemoryStore(), scope)
    private val deviceState = DeviceStateCloudKitManager(DeviceStateServerClient(install.transport), MemoryStore(), household, scope)
    private val connections = ArrConnections(settings)
    private val watchlistSettings = DesktopWatchlistSettings(
        settings, connections, Files.createTempDirectory("pipeline").toFile(), MemoryStore(), scope, { deviceState }, { cloudKit },
    )
    /**
     * Started at once, with a probe that simply returns the online flag.
     */
    private val network = NetworkMonitor(50, probe = { online }).also { it.start() }
    /**
     * A defaults store can be passed in, so a second engine can read the event log a first one
     * wrote.
     */
    private fun engine(defaults: MemoryStore = MemoryStore()) = PipelineStatusEngine(
        defaults, events, NotificationCenterService(notifier, settings), household, settings, network,
        ActiveMediaServerStore(MemoryStore()), CloudKitHealthMonitor(), { cloudKit }, { deviceState }, scope,
    )
    private val engine = engine()
    private val radarr = RadarrService(keys)

    /**
     * Lambdas that call error mark services these tests never reach. A call to one would fail the
     * test with that error. { polling } defers the read of polling, which is declared below and
     * still null while this initializer runs.
     */
    private val watchlist: WatchlistService = WatchlistService(
        settings, scope, MemoryStore(), Files.createTempDirectory("watchlist").toFile(),
        { watchlistSettings }, { cloudKit }, { engine }, { radarr }, { SonarrService(keys) },
        { error("unused") }, { error("unused") }, { CloudKitHealthMonitor() }, { deviceState }, { household },
        { network }, { events }, { error("unused") }, { error("unused") }, { error("unused") },
        { SearchingStateManager(MemoryStore(), scope) }, { polling }, { error("unused") }, { watchlistServer },
        { error("unused") }, { error("unused") },
    )

    /**
     * { watchlist } and { engine } close the loop back to the services declared above, so each
     * service reads the other only when used.
     */
    private val polling: StatusPollingService = StatusPollingService(
        radarr, SonarrService(keys), settings, scope, MemoryStore(), Files.createTempDirectory("polling").toFile(),
        { engine }, { watchlist }, { cloudKit }, { deviceState }, { error("unused") }, { error("unused") },
        { error("unused") }, { error("unused") }, { error("unused") }, { household }, { error("unused") },
        { error("unused") }, { error("unused") }, { error("unused") },
        { object : PipelineSubtitleRetryQueue { override suspend fun run(settings: SettingsStore) {} } },
        { error("unused") }, { error("unused") },
    )

    /**
     * The key is stored under the connection's id before the connection is saved, so the services
     * can find it by that id.
     */
    private fun connectRadarr() {
        val conn = RadarrConnection(serverURL = radarrStub.url, isConnected = true, qualityProfileId = 4, rootFolderPath = "/movies")
        keys.set(conn.id, radarrStub.key)
        connections.saveRadarr(conn)
    }

    /**
     * Re-checks every 50 ms for up to 10 s. Past that, withTimeout throws; otherwise a final check
     * runs under the given description.
     */
    private suspend fun eventually(what: String, check: suspend () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(50)
    }.also { assertTrue(check(), what) }

    @AfterTest
    fun stop() {
        scope.cancel()
        radarrStub.close()
    }

    @Test
    fun aTitleAddedIsRequestedFromRadarrAndItsPlacedStatusReachesTheServer() = runBlocking {
        radarrStub.seed("""{"catalogue": [{"tmdbId": 438631, "title": "Dune", "year": 2021}]}""")
        connectRadarr()

        watchlist.addToWatchlist(438631, "Dune", 2021, null, null, MediaType.movie)
        val item = watchlist.items.single()
        assertEquals(WatchlistStatus.requested, item.status)
        assertEquals(userId, item.addedByUserId)
        // The add has already reached Radarr by the time addToWatchlist returns.
        assertTrue(radarrStub.state("movie").contains("438631"))

        updateItemStatus(watchlist, item, WatchlistStatus.organized, null, null, null, null, null)
        // The status update reaches the server asynchronously, so the test polls instead of
        // asserting at once.
        eventually("the server holds the organized item") {
            watchlistServer.fetchAll(listOf(userId)).singleOrNull()?.status == "organized"
        }
        // A read from the server keeps what only this device knows (Radarr's id).
        watchlist.loadItems()
        val read = watchlist.items.single()
        assertEquals(WatchlistStatus.organized, read.status)
        assertEquals(item.radarrId, read.radarrId)
        // The requested event is expected on the server under this item's id.
        assertTrue(events.fetchForWatchlistItem(listOf(userId), item.id.toString()).any { it.eventType == "requested" })
    }

    @Test
    fun aRetryOfAFailedRequestSendsTheAddToRadarrAgain() = runBlocking {
        connectRadarr()
        // Radarr doesn't know the title yet, so the first request fails.
        watchlist.addToWatchlist(900002, "Paper Harbour", 2023, null, null, MediaType.movie)
        val failed = watchlist.items.single()
        // The failed status must reach the server before the retry runs.
        assertEquals(WatchlistStatus.failed, failed.status)
        eventually("the server holds the failed item") {
            watchlistServer.fetchAll(listOf(userId)).singleOrNull()?.status == "failed"
        }

        radarrStub.seed("""{"catalogue": [{"tmdbId": 900002, "title": "Paper Harbour", "year": 2023}]}""")
        // Once the title is seeded, the retry sends the add again and the item goes back to
        // requested.
        retryItem(failed, watchlist, cloudKit)
        assertEquals(WatchlistStatus.requested, watchlist.items.single().status)
        assertTrue(radarrStub.state("movie").contains("900002"))
    }

    @Test
    fun eventsRecordedOfflineAreKeptAndSentOnceTheNetworkIsBack() = runBlocking {
        // The 200 ms delay gives the monitor, set to 50, time to probe and notice it is offline
        // before the engine is built.
        online = false
        delay(200)
        val defaults = MemoryStore()
        val offlineEngine = engine(defaults)
        val item = ai.zallavel.core.pipeline.WatchlistItem(tmdbId = 603, title = "The Matrix", mediaType = MediaType.movie)
        offlineEngine.emitEvent(item, EventType.error, WatchlistStatus.requested, WatchlistStatus.failed,
            "Radarr refused it.", Severity.error, null, null, null, null)
        // The event shows locally with a title built from the item's title, while the server has
        // none yet.
        assertEquals("The Matrix hit a problem", offlineEngine.eventsFlow.value.single().title)
        assertTrue(events.fetchForWatchlistItem(listOf(userId), item.id.toString()).isEmpty())

        online = true
        eventually("the event reaches the server") {
            events.fetchForWatchlistItem(listOf(userId), item.id.toString()).singleOrNull()?.severity == "error"
        }
        // The log outlives the engine, message included.
        assertEquals("Radarr refused it.", engine(defaults).eventsFlow.value.single().message)
    }

    @Test
    fun theStatusLoopMovesRequestsAlongAndProtectsThemWhenRadarrComesBackEmpty() = runBlocking {
        radarrStub.seed("""{"catalogue": [{"tmdbId": 949, "title": "Heat", "year": 1995}]}""")
        connectRadarr()
        watchlist.addToWatchlist(949, "Heat", 1995, null, null, MediaType.movie)
        val id = watchlist.items.single().radarrId!!

        // A queue entry for the item's Radarr id is what moves it to downloading.
        radarrStub.seed("""{"queue": [{"movieId": $id, "title": "Heat.1995.1080p", "downloadId": "D1"}]}""")
        polling.pollNow()
        assertEquals(WatchlistStatus.downloading, watchlist.items.single().status)
        // The first poll also completes the startup reachability checks.
        assertTrue(polling.startupReachabilityChecksCompleted && polling.radarrReachable)

        // An empty Radarr (a reset server) leaves the item alone and counts it as protected, until
        // the restore puts it back.
        ArrStandIn("radarr").use { emptyRadarr ->
            emptyRadarr.seed("""{"catalogue": [{"tmdbId": 949, "title": "Heat", "year": 1995}]}""")
            // Points the saved connection at a Radarr whose catalogue knows Heat but which holds
            // no movie.
            connections.saveRadarr(connections.realRadarr!!.copy(serverURL = emptyRadarr.url))
            polling.pollNow()
            assertEquals(1, polling.protectedItemCountFlow.value)
            assertTrue(polling.librarySyncProtectionActiveFlow.value)
            assertEquals(WatchlistStatus.downloading, watchlist.items.single().status)
            // Restoring sends the protected item back to the new server, and the protected count
            // drops to 0.
            polling.restoreItems()
            assertTrue(polling.restoreErrorsFlow.value.isEmpty())
            assertTrue(emptyRadarr.state("movie").contains("949"))
            assertEquals(0, polling.protectedItemCountFlow.value)
        }
    }

    @Test
    fun aRequestedSeriesWhoseEpisodesFinishedBetweenTwoPollsIsDownloaded() = runBlocking {
        ArrStandIn("sonarr").use { sonarrStub ->
            sonarrStub.seed("""{"catalogue": [{"title": "Night Shift", "tvdbId": 7, "tmdbId": 70}]}""")
            // The key and connection are stored the same way as for Radarr.
            val conn = SonarrConnection(serverURL = sonarrStub.url, isConnected = true, qualityProfileId = 4, rootFolderPath = "/tv")
            keys.set(conn.id, sonarrStub.key)
            connections.saveSonarr(conn)
            // Series also carry a tvdbId. The Sonarr id the add stores ties later episode data to
            // the item.
            watchlist.addToWatchlist(70, "Night Shift", 2020, null, null, MediaType.series, tvdbId = 7)
            val id = watchlist.items.single().sonarrId!!
            polling.pollNow()
            // The first poll finds nothing downloading, so the item stays requested.
            assertEquals(WatchlistStatus.requested, watchlist.items.single().status)

            // The episode was grabbed and imported while no poll looked at the queue.
            sonarrStub.seed("""{"episode": [{"seriesId": $id, "seasonNumber": 1, "episodeNumber": 1, "hasFile": true}]}""")
            // An episode that already has its file, though never seen in the queue, is enough to
            // mark the series downloaded.
            polling.pollNow()
            assertEquals(WatchlistStatus.downloaded, watchlist.items.single().status)
        }
    }
}
