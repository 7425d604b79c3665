/*
 * Tests that FeedbackOutbox delivers a report with diagnostics and screenshots. It also checks
 * that a report whose send meets a server error is kept for a later flush, while one the server
 * refuses is dropped. The second test runs a local HttpServer on /v1/feedback. That server records
 * each body and answers from a queue of statuses, one per request, so the order of send and flush
 * calls decides which status each report meets.
 */
package ai.zallavel.core.feedback

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FeedbackOutboxTest {
    private val summary = FeedbackDiagnosticsSummary("Plex", true, "1-99", true, "manual", mapOf("radarr" to true), "Linux 6", "cpu", "8-15 GB")

    /**
     * The given store backs the outbox, its ClientInfo and its InstallIdentity alike.
     */
    private fun outbox(transport: ServerTransport, store: MemoryStore) =
        FeedbackOutbox(transport, store, ClientInfo(InstallIdentity(store), store, "1.0.9", "windows"), "ZallaVel Windows")

    @Test
    fun aReportReachesTheServer() = runBlocking {
        val install = StandIn.install()
        val sent = outbox(install.transport, MemoryStore())
            .send("It works", FeedbackInstallId(install.store), summary, "log", listOf(FeedbackScreenshot(byteArrayOf(1, 2))))
        assertTrue(sent)
    }

    @Test
    fun aReportThatCannotGoWaitsForTheNextFlushAndARefusalIsNotKept() = runBlocking {
        // One status is consumed per request: the first send meets 503, the flush meets 200 and
        // the second send meets 400.
        val answers = ArrayDeque(listOf(503, 200, 400))
        val received = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/feedback") { exchange ->
                received += exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(answers.removeFirst(), -1)
                exchange.close()
            }
            start()
        }
        try {
            val store = MemoryStore()
            val http = OrgoHttp("http://127.0.0.1:${server.address.port}")
            val auth = AuthRepository(http, InstallIdentity(store), TokenStore(store, StandIn.PlainSealer), "", AccountStore(store, StandIn.PlainSealer), "test")
            val outbox = outbox(ServerTransport(http, auth), store)
            val id = FeedbackInstallId(store)

            // On 503, send returns false rather than throwing, and the report is kept.
            assertFalse(outbox.send("first", id, summary, "", emptyList()))
            // The flush resends the kept report, which meets 200, so the second body received
            // holds "first".
            outbox.flush()
            assertEquals(2, received.size)
            assertTrue("first" in received[1])

            // A 400 throws OrgoApiException instead.
            assertFailsWith<OrgoApiException> { outbox.send("second", id, summary, "", emptyList()) }
            // This flush sends nothing and the count stays at three, so the refused report was not
            // kept.
            outbox.flush()
            assertEquals(3, received.size)
        } finally {
            // Port 0 picked a free port; the server is stopped even when an assertion fails.
            server.stop(0)
        }
    }
}
