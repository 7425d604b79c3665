/*
 * Runs HouseholdActions against a local HttpServer that answers three paths with fixed statuses
 * and JSON. A token is stored up front, so requests go out without a sign-in step. The tests check
 * that an invite stands even when the follow-up callback throws, that a 403 carries the server's
 * own message, and that watchlist items are counted per adder. The server starts when the class is
 * built, and the @AfterTest method stops it.
 */
package ai.zallavel.core.household

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.desktop.storage.FileKeyValueStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class HouseholdActionsTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        answer("/v1/invites", 201, JSONObject().put("id", "i1").put("code", "JOIN42").put("name", "Sam"))
        // The refusal nests its message under detail, and the test expects that text to become the
        // exception message.
        answer("/v1/household/leave", 403, JSONObject().put("detail", JSONObject().put("message", "Owners can't leave.").put("error_code", "owner")))
        // Three items are built, sam adding two and robin one, with ids w0 to w2 and tmdb ids 1 to
        // 3.
        answer("/v1/watchlist", 200, JSONObject().put("items", listOf("sam", "sam", "robin").mapIndexed { i, by ->
            JSONObject().put("id", "w$i").put("tmdb_id", i + 1).put("added_by_user_id", by)
        }))
        start()
    }

    private val actions: HouseholdActions
    private var created = 0

    init {
        val store = FileKeyValueStore(File(Files.createTempDirectory("household").toFile(), "store.json"))
        // Both methods return their input, so tokens are stored exactly as given.
        val plain = object : SecretSealer {
            override fun seal(plaintext: String) = plaintext
            override fun open(packed: String) = packed
        }
        val http = OrgoHttp("http://127.0.0.1:${server.address.port}")
        val auth = AuthRepository(http, InstallIdentity(store), TokenStore(store, plain), "", AccountStore(store, plain), "test")
        auth.storeServerToken("a.b.c", 3600)
        val transport = ServerTransport(http, auth)
        // The trailing callback counts its calls and then throws, so the test can see it ran and
        // that its failure does not undo the invite.
        actions = HouseholdActions(transport, HouseholdProfilesServerClient(transport), WatchlistServerClient(transport, { emptyList() }, store, { false })) {
            created++
            error("analytics down")
        }
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun anInviteStandsWhateverFollowsItAndARefusalCarriesTheServersWords() = runBlocking {
        assertEquals("JOIN42", actions.createInvite("Sam", grantJellyfin = false).code)
        // The callback ran once after the invite was created, and its exception did not reach the
        // caller.
        assertEquals(1, created)
        val refused = assertFailsWith<HouseholdActionException> { actions.leaveHousehold("robin") }
        assertEquals("Owners can't leave.", refused.message)
    }

    @Test
    fun itemCountsAreCountedPerAdder() = runBlocking {
        // kim has no items and still appears, with 0.
        assertEquals(mapOf("sam" to 2, "robin" to 1, "kim" to 0), actions.itemCounts(listOf("sam", "robin", "kim")))
    }

    /**
     * Sends the JSON with its exact byte length as the content length, under the given status.
     */
    private fun HttpServer.answer(path: String, status: Int, json: JSONObject) = createContext(path) { exchange ->
        val bytes = json.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
