/*
 * Runs the server-backed highlight source through the scheduler and checks which title reaches the
 * notifier. Five titles are saved as organized pipeline events of different ages, and one of them
 * comes from another client. The watchlist, the isSyncItemOut set, deviceId and the genre cache
 * then decide which titles are eligible and which one comes first. The scheduler runs on
 * Dispatchers.Default until the first post arrives, and then the source is asked directly for what
 * follows.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.server.PipelineEventRecord
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.server.WatchlistRecord
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.tmdb.TMDBMovieDetails
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The daily highlight job: the scheduler posts what the server-backed source picks. */
class ServerDailyHighlightSourceTest {

    private val install = StandIn.install()
    /**
     * Signs in once at construction. This user id then serves as the watchlist member, the
     * household user name and the excluded id.
     */
    private val userId = runBlocking { install.auth.ensureSignedIn().userId!! }
    private val events = PipelineEventServerClient(install.transport)
    private val watchlist = WatchlistServerClient(install.transport, { listOf(userId) }, MemoryStore(), { false })
    private val cache = TMDBDetailCache(Files.createTempDirectory("details").toFile())
    private val posted = mutableListOf<String>()
    private val notifier = object : Notifier {
        override fun authorization() = NotificationAuthorization.AUTHORIZED
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String): Boolean {
            // Locked because the scheduler posts from a worker thread while the test thread polls
            // the list.
            synchronized(posted) { posted += "$title | $body" }
            return true
        }
    }
    private val settings = SettingsStore(
        MemoryStore(),
        ApiKeyStore(object : SecureStore {
            override fun get(key: String): String? = null
            override fun set(key: String, value: String) {}
            override fun remove(key: String) {}
        }),
        object : LoginItem {
            override fun isRegistered() = false
            override fun register() {}
            override fun unregister() {}
        },
        notifier,
    )
    private val source = ServerDailyHighlightSource(
        isOwner = { false },
        isServerReachable = { true },
        serverDisplayName = { "Plex" },
        householdUserName = { userId },
        deviceId = { "this-pc" },
        excludedPlexIds = { listOf(userId) },
        isSyncItemOut = { setOf("155:movie") },
        watchlistProviders = { listOf(78 to listOf("Science Fiction")) },
        referenceForFiltering = watchlist,
        renameHistory = RenameHistoryServerClient(install.transport),
        pipelineEvents = events,
        openAI = { OpenAIClient(install.transport, "test", "1") },
        detailCache = { cache },
        shownHighlights = DailyHighlightShownStore(MemoryStore()),
    )

    /**
     * Saves a status change to organized, dated ago seconds back, in epoch seconds as a Double.
     * For example, placed(603, "The Matrix", 3600.0) writes id "e603this-pc" dated one hour back.
     */
    private suspend fun placed(tmdbId: Int, title: String, ago: Double, clientId: String = "this-pc") {
        events.save(
            PipelineEventRecord(
                "e$tmdbId$clientId", System.currentTimeMillis() / 1000.0 - ago, tmdbId, "statusChange", title, "test",
                "info", userId, clientId, newStatus = "organized",
            ),
        )
    }

    @Test
    fun theTitleClosestToTheHouseholdsTasteIsPostedOnceAndRequestedOrRemovedOnesNever() = runBlocking {
        // Only The Matrix has cached details, and its genre matches the list that
        // watchlistProviders gives. It is expected to win even though its event is the oldest.
        cache.store(TMDBMovieDetails(603, "The Matrix", 136, "A hacker learns the truth.", null, null, null, genres = listOf("Science Fiction")))
        placed(603, "The Matrix", 3600.0)
        placed(680, "Pulp Fiction", 60.0)
        placed(949, "Heat", 30.0)
        placed(155, "The Dark Knight", 20.0)
        placed(27205, "Inception", 10.0, clientId = "another-pc")
        // Heat is on the watchlist as added by this user, "155:movie" is in the isSyncItemOut set,
        // and Inception came from another-pc. None of these three may ever be posted.
        watchlist.save(WatchlistRecord("w949", 949, "Heat", "movie", "organized", addedByUserId = userId))
        settings.dailyHighlightEnabled = true
        // 0:00 is already past at any time of day, so start posts without waiting. This scheduler
        // keeps its default clock.
        settings.dailyHighlightHour = 0
        settings.dailyHighlightMinute = 0

        val scheduler = DailyHighlightScheduler(
            CoroutineScope(Dispatchers.Default), settings, NotificationCenterService(notifier, settings), MemoryStore(), source,
        )
        scheduler.start()
        withTimeout(10_000) { while (synchronized(posted) { posted.isEmpty() }) delay(50) }
        scheduler.stop()
        assertEquals(listOf("Today's highlight: The Matrix | Ready to watch on Plex. A hacker learns the truth."), posted)

        // The Matrix is now recorded in shownHighlights, so the next pick is Pulp Fiction, and
        // after it no eligible title is left.
        assertEquals("Today's highlight: Pulp Fiction", source.nextHighlight()?.title)
        assertNull(source.nextHighlight())
    }
}
