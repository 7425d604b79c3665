/*
 * Tests AnalyticsReporter end to end against an HTTP server on a free loopback port. The server
 * records every JSON body posted to the events path. The reporter is wired to a real
 * AuthRepository, ServerTransport and ClientInfo over an in-memory store. A SecretSealer returns
 * its input unchanged, so tokens are stored as given. The test framework builds a new instance for
 * each test, so each test gets its own server and an empty events list.
 */
package ai.zallavel.core.analytics

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class AnalyticsReporterTest {
    private val events = mutableListOf<JSONObject>()
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.port
     * below. A backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/analytics/events") { exchange ->
            synchronized(events) { events += JSONObject(exchange.requestBody.readBytes().decodeToString()) }
            // The declared length of 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
    }
    private val store = MemoryStore()
    private val settings = offlineSettings(store)
    private val reporter: AnalyticsReporter

    init {
        val plain = object : SecretSealer {
            override fun seal(plaintext: String) = plaintext
            override fun open(packed: String) = packed
        }
        val identity = InstallIdentity(store)
        val http = OrgoHttp("http://127.0.0.1:${server.address.port}")
        val auth = AuthRepository(http, identity, TokenStore(store, plain), "", AccountStore(store, plain), "test")
        auth.storeServerToken("a.b.c", 3600)
        // The reporter gets its own MemoryStore, apart from the store shared by settings, identity
        // and auth.
        reporter = AnalyticsReporter(ServerTransport(http, auth), settings, ClientInfo(identity, store, "1.0", "windows"), BuildKind.DEV, MemoryStore())
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun nothingIsSentWhileAnalyticsIsOff() = runBlocking {
        settings.analyticsEnabled = false
        reporter.reportHouseholdInviteEvent("created")
        assertEquals(0, events.size)

        settings.analyticsEnabled = true
        reporter.reportHouseholdInviteEvent("created")
        assertEquals("household_invite", events.single().getString("event"))
        assertEquals("created", events.single().getJSONObject("properties").getString("event"))
    }

    @Test
    fun churnIsReportedOnlyWhenAutomaticModeWentFromOnToOff() = runBlocking {
        settings.autoApplyRenames = true
        // With automatic mode on, this call has no churn to report. Turning it off makes the next
        // call send one event. The third call, with the mode still off, sends nothing more, so
        // exactly one event is expected.
        reporter.reportToggleChurnIfNeeded()
        settings.autoApplyRenames = false
        reporter.reportToggleChurnIfNeeded()
        reporter.reportToggleChurnIfNeeded()
        assertEquals(listOf("toggle_churn"), events.map { it.getString("event") })
    }
}
