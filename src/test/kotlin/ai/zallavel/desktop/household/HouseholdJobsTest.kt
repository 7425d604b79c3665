/*
 * Runs the household model's background jobs against AppServer, an in-process HTTP server that
 * records the invite codes it is asked about and the conversion events it receives. model builds a
 * real AccountModel and HouseholdModel over OrgoHttp pointed at that server, with a token already
 * stored and the account state written directly. Each test then changes the account state by hand
 * and waits for the model's collectors to react, polling with timeouts. AppServer is a single
 * object shared by every test, so user names carry a random UUID and its lists are filtered by
 * prefix.
 */
package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AppleWebAuth
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.Session
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.net.Tier
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.afterPlanRead
import ai.zallavel.desktop.collectPurchaseSuccess
import ai.zallavel.desktop.plan.PaddleOutcome
import ai.zallavel.desktop.plan.PlanBilling
import ai.zallavel.desktop.plan.ServerPaddleCheckout
import ai.zallavel.desktop.shell.OnboardingRecord
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet
import ai.zallavel.desktop.signin.AccountService
import ai.zallavel.desktop.signin.DesktopSignIn
import ai.zallavel.desktop.storage.FileKeyValueStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** The household model's background collections, as the program joins them when it builds the model. */
class HouseholdJobsTest {

    /**
     * Only the monotonic reading moves and wallMs stays at zero, so in these tests the grace ends
     * on the monotonic clock alone.
     */
    private class Clock(var mono: Long = 0) : PlanClock {
        override fun monotonicMs() = mono
        override fun wallMs() = 0L
    }

    private fun signedIn(user: String, household: HouseholdInfo? = null) =
        AccountState(starting = false, session = Session(true, "$user@example.com", user, 0), household = household)

    /** A household model over an account already signed in as [state], so no sign-in wakes a plan read. */
    private fun model(state: AccountState, grace: PlanGrace = PlanGrace()): Pair<AccountModel, HouseholdModel> {
        val scope = CoroutineScope(Dispatchers.Default)
        // Every collaborator below reaches AppServer through this one OrgoHttp and keeps its data
        // in the in-memory store.
        val http = OrgoHttp(AppServer.url)
        val store = MemoryStore()
        val auth = AuthRepository(http, InstallIdentity(store), TokenStore(store, StandIn.PlainSealer), "", AccountStore(store, StandIn.PlainSealer), "test")
        // A server token is stored before the transport is built, so the account has one without
        // any sign-in flow.
        auth.storeServerToken("a.b.c", 3600)
        val transport = ServerTransport(http, auth)
        val settings = SettingsRepository(transport, auth)
        val account = AccountModel(scope, auth, settings, DesktopSignIn(http.httpClient, AppleWebAuth("id", "http://127.0.0.1/return")), AccountService(transport), grace)
        // The given state overwrites the AccountModel's initial state before HouseholdModel is
        // built over it.
        account.mutableState.value = state
        // The watchlist client gets an empty list source, its own MemoryStore and a flag lambda
        // that returns false.
        val actions = HouseholdActions(transport, HouseholdProfilesServerClient(transport), WatchlistServerClient(transport, { emptyList() }, MemoryStore(), { false })) {}
        // The AccountModel is returned as well, since the tests change the plan by writing its
        // state rather than through a server read.
        return account to HouseholdModel(account, settings, DesktopGraph.clientInfo, ServerPaddleCheckout(transport) { true }, actions, scope)
    }

    @Test
    fun theGraceEndsDropToFreeSendsNoRevocationButAConfirmedDropDoes() = runBlocking {
        val clock = Clock()
        val grace = PlanGrace(clock)
        // A Personal plan confirmed from the paddle_webhook source; reading it again after the
        // lapse restores the paid plan before the real drop.
        val paid = EntitlementRead.Confirmed(Entitlement(Tier.Personal, source = "paddle_webhook"), null)
        val (account, _) = model(signedIn("robin-${UUID.randomUUID()}"), grace)
        // Applies one read the way afterPlanRead would, then waits 300 ms so the collectors
        // watching the account state can react.
        suspend fun read(read: EntitlementRead) {
            account.mutableState.value = afterPlanRead(account.state.value, read, null, grace)
            delay(300)
        }

        // Sequence: paid, then the grace lapses on a failed read, giving Free and unconfirmed,
        // then paid again, then a confirmed Free. Only that last drop may send
        // subscription_revoked.
        read(paid)
        clock.mono += PlanGrace.GRACE_MS
        read(EntitlementRead.Failed(null))
        assertTrue(account.state.value.planUnconfirmed)
        read(paid)
        read(EntitlementRead.Confirmed(Entitlement(Tier.Free), null))

        // Waits up to 10 s for the first revocation report, then 300 ms more so that a second
        // report would also have arrived before the count is checked.
        withTimeout(10_000) { while (AppServer.conversions.none { it.startsWith("subscription_revoked") }) delay(50) }
        delay(300)
        // Each entry is the event name and the from_tier property joined by AppServer, so exactly
        // one report naming the Personal plan is expected.
        assertEquals(listOf("subscription_revoked Personal Plan"), AppServer.conversions.filter { it.startsWith("subscription_revoked") })
    }

    @Test
    fun aCompletedPurchaseShowsTheCelebration() = runBlocking {
        val user = "kim-${UUID.randomUUID()}"
        val (account, model) = model(signedIn(user).copy(entitlement = Entitlement(Tier.Free)))
        // Each ShellModel gets its own file in a new temp directory, so no stored sheet carries
        // over from another test.
        val shell = ShellModel(FileKeyValueStore(File(Files.createTempDirectory("shell").toFile(), "shell.json")), OnboardingRecord({ true }, {}))
        // collectPurchaseSuccess runs in its own job beside the test and is cancelled by hand once
        // the sheet appears.
        val celebration = launch(Dispatchers.Default) { collectPurchaseSuccess(model, shell) }

        // AppServer answers the checkout request with a checkout_url, and subscribe is expected to
        // report Opened.
        assertEquals(PaddleOutcome.Opened, model.checkout.subscribe(Tier.Household, PlanBilling.Monthly, user))
        // The Household plan is written straight into the account state with the paddle_webhook
        // source, instead of arriving through a server read.
        account.mutableState.value = account.state.value.copy(entitlement = Entitlement(Tier.Household, source = "paddle_webhook"))

        // Polls every 50 ms for up to 10 s until the collector sets a sheet.
        withTimeout(10_000) { while (shell.sheet == null) delay(50) }
        celebration.cancel()
        assertEquals(ShellSheet.Celebration, shell.sheet)
        assertEquals(Tier.Household, shell.celebrationTier)
    }

    @Test
    fun aPurchaseWhileManagePlanIsShownIsLeftForThePagesCelebration() = runBlocking {
        val user = "lee-${UUID.randomUUID()}"
        val (account, model) = model(signedIn(user).copy(entitlement = Entitlement(Tier.Free)))
        val shell = ShellModel(FileKeyValueStore(File(Files.createTempDirectory("shell").toFile(), "shell.json")), OnboardingRecord({ true }, {}))
        val celebration = launch(Dispatchers.Default) { collectPurchaseSuccess(model, shell) }
        // With Manage Plan presented, the purchase must be handed to purchaseSuccessTier for that
        // page rather than opening the shell's sheet.
        model.isManagePlanPresented = true

        model.checkout.subscribe(Tier.Household, PlanBilling.Monthly, user)
        account.mutableState.value = account.state.value.copy(entitlement = Entitlement(Tier.Household, source = "paddle_webhook"))

        withTimeout(10_000) { while (model.purchaseSuccessTier.value == null) delay(50) }
        // The extra 300 ms after the tier appears gives the collector time to open a sheet if it
        // were going to, so the null check below means something.
        delay(300)
        celebration.cancel()
        assertNull(shell.sheet)
        assertEquals(Tier.Household, model.purchaseSuccessTier.value)
    }

    @Test
    fun onceTheBoughtPlanShowsFocusNoLongerPolls() = runBlocking {
        val user = "ash-${UUID.randomUUID()}"
        val (account, model) = model(signedIn(user).copy(entitlement = Entitlement(Tier.Free)))
        model.checkout.subscribe(Tier.Personal, PlanBilling.Monthly, user)
        // Right after subscribe the refresh waits on the browser, so a focus gain asks for
        // PollAfterCheckout; every read of model.refresh holds its monitor.
        assertEquals(PlanRefresh.Action.PollAfterCheckout, synchronized(model.refresh) { model.refresh.windowFocused(now()) })

        account.mutableState.value = account.state.value.copy(entitlement = Entitlement(Tier.Personal, source = "paddle_webhook"))
        // Waits until the bought Personal plan in the account state ends the refresh's
        // awaiting-browser phase; after that a focus gain must no longer ask for the poll.
        withTimeout(10_000) { while (synchronized(model.refresh) { model.refresh.awaitingBrowser(now()) }) delay(50) }
        assertTrue(synchronized(model.refresh) { model.refresh.windowFocused(now()) } != PlanRefresh.Action.PollAfterCheckout)
    }

    @Test
    fun signedOutAFocusGainReadsNoPlanAndLeavesNoError() = runBlocking {
        // The state has no session, so the account is signed out; a focus gain must start no plan
        // read, and after 500 ms loadError is still null.
        val (account, model) = model(AccountState(starting = false))
        model.windowFocused()
        delay(500)
        assertNull(account.state.value.loadError)
    }

    @Test
    fun aRemovalCheckShowsTheNotice() = runBlocking {
        val code = "GONE-${UUID.randomUUID()}"
        // Sam is a non-owner member of Robin's household; the unique invite code lets the test
        // find its own request among AppServer.asked.
        val household = HouseholdInfo(
            householdId = "robin",
            userId = "sam",
            inviteCode = code,
            myName = "Sam",
            members = listOf(Member("robin", "Robin", isOwner = true), Member("sam", "Sam", isOwner = false)),
            liveInvites = emptyList(),
        )
        val (_, model) = model(signedIn("sam", household))

        // The test calls nothing here: the removal check comes from the model's own jobs, and
        // AppServer answers every invite lookup with removed.
        withTimeout(10_000) { while (model.removalWatch.removedNotice.value == null) delay(50) }
        assertEquals(HouseholdRemovalWatch.REMOVED_BODY, model.removalWatch.removedNotice.value)
        assertTrue(code in AppServer.asked)
    }

    /** The app's server for these tests: invites read as removed, checkouts open a page, conversion reports are kept. */
    private object AppServer {
        /**
         * Both lists are synchronized because the server's handler thread appends to them while
         * test coroutines read them.
         */
        val conversions: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Port 0 makes the system pick a free port, which url reads back; the handler serves every
         * path.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val body = exchange.requestBody.readBytes().decodeToString()
                // For /v1/invites/CODE the split gives "", "v1", "invites", CODE, so index 3 is
                // the code.
                if (path.startsWith("/v1/invites/")) asked += path.split('/')[3]
                // Only conversion events are kept, each as its properties' event and from_tier
                // joined by a space, for example subscription_revoked Personal Plan.
                if (path == "/v1/analytics/events" && JSONObject(body).getString("event") == "conversion") {
                    val properties = JSONObject(body).getJSONObject("properties")
                    conversions += properties.getString("event") + " " + properties.getString("from_tier")
                }
                // Invite lookups always read removed, the checkout returns a URL, and any other
                // path gets an empty JSON object, all with status 200.
                val reply = when {
                    path.startsWith("/v1/invites/") -> """{"status": "removed"}"""
                    path == "/v1/paddle/checkout" -> """{"checkout_url": "https://checkout.invalid/1"}"""
                    else -> "{}"
                }.toByteArray()
                // The exact byte count is sent as the content length before the body is written
                // and closed.
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"

        init {
            // The graph's analytics report here, under a token of their own.
            System.setProperty("ORGO_BASE_URL", url)
            // This init runs the first time AppServer is touched, which model() does by reading
            // AppServer.url, so the property and token are set before that model is built.
            DesktopGraph.auth.storeServerToken("a.b.c", 3600)
        }
    }
}
