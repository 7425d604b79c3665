/*
 * Runs the Settings › Integrations logic without a window: a full Radarr connect round trip
 * against an ArrStandIn server, and the MDBList card's badge choice. The Radarr test takes a
 * connect form through its test, the TRaSH Guides question and the commit, then reads back what
 * ArrConnections and the key store hold. The badge test starts from a connected card and changes a
 * few fields in each copy, which fixes the order in which badge states win over each other.
 */
package ai.zallavel.desktop.integrations

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.arr.ArrStandIn
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.arr.memoryKeys
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListSyncResult
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.storage.FileKeyValueStore
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The connect form and the card badges of Settings › Integrations. */
class IntegrationCardsTest {

    /**
     * In-memory keys shared by the settings and by every service built here, so a key the commit
     * stores can be read back through radarr.getAPIKey.
     */
    private val keys = memoryKeys()

    /**
     * Each call writes settings.json into a new temp folder, so tests never share stored settings.
     */
    private fun settings() = offlineSettings(FileKeyValueStore(File(Files.createTempDirectory("integrations").toFile(), "settings.json")), keys)

    @Test
    fun connectingRadarrTestsThenSavesTheKeyAndAConnectionOnTheWatchFolder() = runBlocking {
        ArrStandIn("radarr").use { stub ->
            val settings = settings()
            val watch = Files.createTempDirectory("watch").toFile().path
            // The saved connection's root folder is expected to be this first watch folder.
            settings.storeWatcherDirectories(listOf(watch))
            val connections = ArrConnections(settings)
            val radarr = RadarrService(keys)
            val sonarr = SonarrService(keys)
            val deps = ArrUiDeps(settings, connections, radarr, sonarr, ProwlarrService(keys), TrashGuidesService(radarr, sonarr), ProwlarrAppLinker(connections, keys))
            val state = ConnectFormState("")
            assertFalse(state.canSave)
            state.serverURL = stub.url
            state.apiKey = stub.key
            assertTrue(state.canSave)
            val step = mutableStateOf(ArrConnectStep.Form)
            var closed = false
            // A null existing connection makes this a new server. Holding the step in Compose
            // state lets the test read where the flow moved.
            saveRadarrConnection(state, radarr, null, step, deps, null) { closed = true }
            // A new server answers, then asks about TRaSH Guides before anything is saved.
            assertEquals(ArrConnectStep.TrashGuides, step.value)
            assertEquals(null, connections.radarr)
            var connected = false
            // Committing with false saves the connection and runs both callbacks, and the key
            // lands in the key store under the new connection's id.
            commitRadarrConnection(false, state, null, radarr, deps, { connected = true }) { closed = true }
            val saved = connections.radarr!!
            assertEquals(listOf<Any?>(stub.url, true, watch), listOf(saved.serverURL, saved.isConnected, saved.rootFolderPath))
            assertTrue(saved.isFullyConfigured)
            assertEquals(stub.key, radarr.getAPIKey(saved.id))
            assertTrue(connected && closed && state.failure == null)

            // Retesting the saved connection with a bad key should end the test, leave isTesting
            // false and blame the API key field.
            state.apiKey = "wrong"
            saveRadarrConnection(state, radarr, saved, step, deps, null) {}
            assertEquals(listOf(true, false), listOf(state.failure?.marksAPIKey, state.isTesting))
            assertEquals("Save Connection", state.saveTitle(false))
        }
    }

    @Test
    fun theMdbListBadgeFollowsTheFirstStateThatApplies() {
        // A connected, online card with no sync running, no rate limit and no last result. Each
        // copy below sets one state that should win and one that should lose, so NotConnected
        // beats Syncing, Syncing beats RateLimited, RateLimited beats SyncFailed, and SyncFailed
        // beats an offline service.
        val base = MDBListCardState(MDBListConnection(id = "m", isConnected = true), true, true, false, false, null, 0)
        val failed = MDBListSyncResult(0, 0, 0, 0, listOf("1 list failed"))
        assertEquals(MDBListBadgeState.Connected, base.badgeState)
        assertEquals(MDBListBadgeState.NotConnected, base.copy(connection = null, isSyncing = true).badgeState)
        assertEquals(MDBListBadgeState.Syncing, base.copy(isSyncing = true, isRateLimited = true).badgeState)
        assertEquals(MDBListBadgeState.RateLimited, base.copy(isRateLimited = true, lastSyncResult = failed).badgeState)
        assertEquals(MDBListBadgeState.SyncFailed, base.copy(lastSyncResult = failed, serviceOnline = false).badgeState)
        assertEquals(MDBListBadgeState.AuthFailed, base.copy(serviceOnline = false).badgeState)
        assertEquals(MDBListBadgeState.NotConnected, base.copy(serviceOnline = null).badgeState)
    }
}
