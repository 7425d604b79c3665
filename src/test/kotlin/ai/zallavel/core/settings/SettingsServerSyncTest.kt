/*
 * Tests SettingsServerSync, which moves settings between a SettingsStore and a per-user server
 * row. One test sends two stores through a DeviceStateServerClient over StandIn's transport; the
 * other hands pull() a fixed JSON row and records every push. Each sync is built from a store, a
 * second MemoryStore, a user-id supplier, a load lambda, a save lambda and a coroutine scope. The
 * save lambda receives id, values, stamps and time in that order, so the first test reorders them
 * to fit saveUserSettings.
 */
package ai.zallavel.core.settings

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.server.DeviceStateServerClient
import ai.zallavel.core.startup.LoginItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class SettingsServerSyncTest {
    /**
     * Every sync built here shares this scope; the SupervisorJob keeps one failed child from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun settings() = offlineSettings(MemoryStore())

    @Test
    fun aChangeOnOnePcReachesAnotherThroughTheServer() = runBlocking {
        val install = StandIn.install()
        val rows = DeviceStateServerClient(install.transport)
        fun sync(store: SettingsStore) = SettingsServerSync(
            store, MemoryStore(), { install.identity.currentUserId },
            { rows.loadUserSettings(it) }, { id, values, stamps, at -> rows.saveUserSettings(id, values, at, stamps) }, scope,
        )
        val a = settings()
        // start() runs before the change so the running sync can see it; b only reads 7 later if
        // this sync pushed the hour during the three-second wait before stop().
        val syncA = sync(a).also { it.start() }
        a.dailyHighlightHour = 7
        delay(3_000)
        syncA.stop()

        val b = settings()
        // b is never started, so a single pull() has to fetch the row a saved and apply it.
        sync(b).pull()
        assertEquals(7, b.dailyHighlightHour)
    }

    @Test
    fun eachKeyTakesTheNewerStampAndPushesOnlyWhatIsNewerHere() = runBlocking {
        val local = settings()
        local.recentMovieYears = 4
        local.deleteOldFilesDays = 12
        val localStamp = local.changeStamp("recentMovieYears")!!
        // The local recentMovieYears stamp is 10 above the server's, so the local 4 is kept and
        // pushed. skipKeywords has a value but no server stamp and is taken, with its JSON array
        // string read as listOf("x"). deleteOldFilesDays has only a newer stamp and no value, and
        // must not turn into a synced value.
        val row = JSONObject()
            .put("settings", JSONObject().put("recentMovieYears", 9).put("skipKeywords", "[\"x\"]"))
            .put("stamps", JSONObject().put("recentMovieYears", localStamp - 10).put("deleteOldFilesDays", localStamp + 10))
            .put("last_modified", localStamp + 5)
        val pushed = mutableListOf<JSONObject>()
        val sync = SettingsServerSync(local, MemoryStore(), { "me" }, { row }, { _, values, _, _ -> pushed += values; JSONObject() }, scope)

        sync.pull()
        assertEquals(4, local.recentMovieYears)
        assertEquals(listOf("x"), local.skipKeywords)
        assertFalse(local.hasSyncedValue("deleteOldFilesDays"))
        assertEquals(setOf("recentMovieYears"), pushed.single().keySet())

        // The same row a second time causes no new push, so a value already sent is not sent
        // again.
        sync.pull()
        assertEquals(1, pushed.size)
    }
}
