/*
 * Checks that HouseholdRemovalWatch asks the server about a member's invite code, does not ask
 * again about a code reported as left, and on a removed code announces once, reloads once and sets
 * removedNotice. A local HTTP server answers /v1/invites/CODE with the status that statuses maps
 * to that code, and records every code it is asked about.
 */
package ai.zallavel.desktop.household

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.desktop.storage.FileKeyValueStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class HouseholdRemovalWatchTest {

    /** The server's status for each invite code, and the codes it was asked about. */
    private val statuses = mutableMapOf("JOIN42" to "left", "NEW7" to "removed")
    private val asked = mutableListOf<String>()

    /**
     * Port 0 takes any free port; the handler reads the code as the fourth path segment, so
     * /v1/invites/JOIN42 yields JOIN42.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/invites/") { exchange ->
            val code = exchange.requestURI.path.split('/')[3]
            asked += code
            val bytes = """{"status": "${statuses[code]}"}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun member(code: String) = HouseholdInfo(
        householdId = "robin",
        userId = "sam",
        inviteCode = code,
        myName = "Sam",
        members = listOf(Member("robin", "Robin", isOwner = true), Member("sam", "Sam", isOwner = false)),
        liveInvites = emptyList(),
    )

    @Test
    fun aLeftInviteIsNotTakenUpAgainAndARemovalIsAnnounced() = runBlocking {
        // One file-backed store in a temp directory serves the identity, the tokens, the account
        // store and the watch.
        val store = FileKeyValueStore(File(Files.createTempDirectory("removal").toFile(), "store.json"))
        // This sealer hands text back unchanged in both directions.
        val plain = object : SecretSealer {
            override fun seal(plaintext: String) = plaintext
            override fun open(packed: String) = packed
        }
        val http = OrgoHttp("http://127.0.0.1:${server.address.port}")
        val auth = AuthRepository(http, InstallIdentity(store), TokenStore(store, plain), "", AccountStore(store, plain), "test")
        auth.storeServerToken("a.b.c", 3600)
        val announced = mutableListOf<String>()
        var reloads = 0
        // The announce callback records only the title and ignores the body; the reload callback
        // only counts its calls.
        val watch = HouseholdRemovalWatch(store, SettingsRepository(ServerTransport(http, auth), auth), { title, _ -> announced += title }, { reloads++ })

        // Each check is given a later now than the one before it.
        watch.check("sam", member("JOIN42"), now = 1_000_000)
        // Left on another device: the same code is never asked about again.
        watch.check("sam", member("JOIN42"), now = 2_000_000)
        assertEquals(listOf("JOIN42"), asked)

        // A new code is asked about and reported as removed, which must give one announcement, one
        // reload and the removal body.
        watch.check("sam", member("NEW7"), now = 3_000_000)
        assertEquals(listOf(HouseholdRemovalWatch.REMOVED_TITLE), announced)
        assertEquals(1, reloads)
        assertEquals(HouseholdRemovalWatch.REMOVED_BODY, watch.removedNotice.value)
    }
}
