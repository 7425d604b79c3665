package ai.zallavel.core.media

import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.StandIn
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Rules of core.media that can break without a server. */
class MediaRulesTest {

    @Test
    fun `a failed sync add is held back a day, twice as long after another failure, and forgotten on success`() {
        // The memory reads the clock through the lambda, so assigning now moves time without
        // waiting.
        var now = 0L
        val day = 24L * 60 * 60 * 1000
        val memory = SyncAddFailureMemory(MemoryStore()) { now }
        assertFalse(memory.shouldSkip("movie:1"))
        memory.recordFailure("movie:1")
        // One millisecond short of a day after the first failure, the key is still held back; at
        // exactly one day, it is free.
        now = day - 1
        assertTrue(memory.shouldSkip("movie:1"))
        now = day
        assertFalse(memory.shouldSkip("movie:1"))
        memory.recordFailure("movie:1")
        // After a second failure at day 1, now becomes 3 days minus 1 millisecond, which is still
        // inside a two-day hold.
        now += 2 * day - 1
        assertTrue(memory.shouldSkip("movie:1"))
        // A success forgets the key at once, whatever hold remains.
        memory.recordSuccess("movie:1")
        assertFalse(memory.shouldSkip("movie:1"))
    }

    @Test
    fun `the household's server choice replaces the local one, but no choice keeps it`() = runBlocking {
        val install = StandIn.install()
        val client = ActiveMediaServerClient(install.http) { install.auth.currentToken() }
        val store = ActiveMediaServerStore(MemoryStore())
        val jellyfin = ActiveMediaServer.Jellyfin(JellyfinConfig("jf1", "Den", "http://10.0.0.2:8096"))
        store.set(jellyfin)
        // The household has saved no choice yet, so the refresh leaves the local Jellyfin choice
        // in place.
        ActiveMediaServerSync.refresh(client, store, "test")
        assertEquals(jellyfin, store.current)
        val plex = ActiveMediaServer.Plex(ActiveMediaServer.PlexConfig("m1", "Living Room"))
        // Once a choice is saved on the server, the next refresh overwrites the local one.
        client.save(plex)
        ActiveMediaServerSync.refresh(client, store, "test")
        assertEquals(plex, store.current)
    }

    @Test
    fun `an unsupported sync interval snaps to the nearest offered one and the connection re-reads equal`() {
        // 100 is not an offered interval, so it snaps to 60; null gives the default.
        assertEquals(60, MDBListConnection.supportedSyncInterval(100))
        assertEquals(MDBListConnection.DEFAULT_SYNC_INTERVAL, MDBListConnection.supportedSyncInterval(null))
        val connection = MDBListConnection("c", true, "u", selectedListIds = listOf(3, 4), lastSyncTotalMovies = 2)
        assertEquals(connection, MDBListConnection.fromJson(connection.toJson()))
    }
}
