/*
 * Drives the plan and account flows against the StandIn server. Each test installs a fresh client
 * and, apart from the headless sign-in case, signs it in with a Google id token. That token is got
 * through the same authorization-code exchange a browser performs. Server state is seeded with raw
 * HTTP where needed, and results are read back through AccountModel, SettingsRepository or
 * ServerPaddleCheckout. Models are built only after the install is set up.
 */
package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.AppleWebAuth
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.Failure
import ai.zallavel.desktop.signin.AccountService
import ai.zallavel.desktop.signin.DesktopSignIn
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** The plan card's and the Manage Plan page's inputs, read from the stand-in server. */
class PlanJobsTest {
    /**
     * One JDK client for the raw requests that post and googleIdToken send straight to the server,
     * outside the install's own transport.
     */
    private val web = HttpClient.newHttpClient()

    /** A fresh install signed in to its own account at the stand-in. */
    private fun signedIn(): StandIn.Install = runBlocking {
        // ensureSignedIn runs before signInWithGoogle, and the random UUID in the e-mail gives
        // each call its own account at the server.
        StandIn.install().also {
            it.auth.ensureSignedIn()
            it.auth.signInWithGoogle(googleIdToken("plan-${UUID.randomUUID()}@example.com"))
        }
    }

    /**
     * Wires an AccountModel to the install's auth and transport on its own scope over
     * Dispatchers.IO; the AppleWebAuth arguments are fixed test values.
     */
    private fun accountModel(install: StandIn.Install) = AccountModel(
        CoroutineScope(Dispatchers.IO),
        install.auth,
        SettingsRepository(install.transport, install.auth),
        DesktopSignIn(install.http.httpClient, AppleWebAuth("services.id", "http://127.0.0.1/return")),
        AccountService(install.transport),
    )

    @Test
    fun aPaddleBilledPlanReadsAsAStandingThatOffersTheConfirmedSwitch() = runBlocking {
        val install = signedIn()
        // Seeds a monthly personal plan for this user through the server's test/plan endpoint, so
        // the entitlement comes from the server rather than a checkout.
        post("test/plan", JSONObject().put("user_id", install.auth.session().userId).put("tier", "personal").put("billing", "monthly"))
        val model = accountModel(install)

        // readPlan must leave both state.entitlement and state.household set, or the !! below
        // throw.
        model.readPlan()
        val state = model.state.value
        val standing = HouseholdStanding(state.entitlement!!, state.household!!)

        assertEquals(Tier.Personal, standing.currentTier)
        assertEquals(PlanCardFooter.Upgrade(Tier.Household), PlanCardFooter.of(standing.entitlement, standing.currentTier))
        // With Personal current and Household picked monthly, decide is expected to ask for
        // confirmation, and the move it carries targets Household.
        val action = PlanAction.decide(
            standing.currentTier, standing.entitlement.source, standing.entitlement.paidBilling,
            Tier.Household, PlanBilling.Monthly, PlanCatalog.priceLabel(Tier.Household),
        )
        assertEquals(Tier.Household, assertIs<PlanAction.Confirm>(action).move.tier)
    }

    @Test
    fun checkoutOpensTheServersPageAndLeavesThePlanUnpaid() = runBlocking {
        val install = signedIn()
        val opened = mutableListOf<String>()
        // The opener records each URL instead of launching a browser and returns true.
        val checkout = ServerPaddleCheckout(install.transport) { opened += it; true }

        val outcome = checkout.subscribe(Tier.Household, PlanBilling.Annual, install.auth.session().userId!!)

        assertEquals(PaddleOutcome.Opened, outcome)
        assertTrue(opened.single().startsWith("https://"))
        // Opening the checkout page is not a purchase: the confirmed entitlement read back from
        // the server is still Free.
        val read = SettingsRepository(install.transport, install.auth).readEntitlement()
        assertEquals(Tier.Free, assertIs<EntitlementRead.Confirmed>(read).entitlement.tier)
    }

    /** The Account screen's job: a saved session opens signed in with its e-mail; Sign Out returns to sign-in. */
    @Test
    fun theAccountScreenShowsTheSignedInAccountAndSignsOut() = runBlocking {
        val install = signedIn()
        val model = accountModel(install)

        // start is joined, then the state flow is awaited for up to ten seconds until starting is
        // false and an e-mail is present, which covers an e-mail that lands after start returns.
        model.start().join()
        val shown = withTimeout(10_000) { model.state.first { !it.starting && it.accountEmail != null } }
        assertTrue(shown.signedIn)
        assertEquals(install.auth.session().accountEmail, shown.accountEmail)

        // signOut reports through a callback, so a CompletableDeferred turns it into something
        // awaitable; the test expects a null Failure.
        val done = CompletableDeferred<Failure?>()
        model.signOut { done.complete(it) }
        assertNull(done.await())
        assertFalse(model.state.value.signedIn)
        // Both the model's state and the install's own session must read as signed out.
        assertFalse(install.auth.session().signedIn)
    }

    /** The sign-in card's job where no browser opens (the tests run headless): it ends on its failure message. */
    @Test
    fun aSignInWhoseBrowserCannotOpenEndsOnTheCardsFailure() = runBlocking {
        // Unlike signedIn, no Google token is exchanged here.
        val install = StandIn.install().also { it.auth.ensureSignedIn() }
        val model = accountModel(install)

        val done = CompletableDeferred<Failure?>()
        model.google { done.complete(it) }
        // The Failure's message must be the card's exact text, and the timeout stops a flow that
        // never reports from hanging the run.
        assertEquals("Google sign-in didn't finish. Try again.", withTimeout(10_000) { done.await() }?.message)
        assertFalse(model.state.value.signedIn)
    }

    /**
     * Sends the JSON body as a POST and discards the response without looking at its status.
     */
    private fun post(path: String, body: JSONObject) {
        web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/$path")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            BodyHandlers.discarding(),
        )
    }

    /** An id token for [email] from the stand-in's Google, got the way the browser flow gets it. */
    private fun googleIdToken(email: String): String {
        // The verifier is 43 characters, the shortest PKCE allows, and the challenge is its
        // SHA-256 digest in unpadded base64url, as code_challenge_method=S256 requires.
        val verifier = "v".repeat(43)
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val redirect = URLEncoder.encode("http://127.0.0.1:9/", Charsets.UTF_8)
        // The JDK client does not follow redirects by default, so the Location header carrying the
        // code is read from this response itself.
        val authorize = web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/oauth/google/authorize?client_id=c&redirect_uri=$redirect" +
                "&response_type=code&scope=openid&code_challenge=$challenge&code_challenge_method=S256&state=s" +
                "&login_hint=${URLEncoder.encode(email, Charsets.UTF_8)}")).build(),
            BodyHandlers.discarding(),
        )
        // For a Location ending in ?code=abc&state=s this yields abc; get() throws if the header
        // is missing.
        val code = authorize.headers().firstValue("Location").get().substringAfter("code=").substringBefore('&')
        // The exchange repeats the same redirect_uri and sends the plain verifier, which the
        // server checks against the earlier challenge.
        val form = "code=$code&client_id=c&client_secret=x&redirect_uri=$redirect&grant_type=authorization_code&code_verifier=$verifier"
        val token = web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/oauth/google/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            BodyHandlers.ofString(),
        )
        return JSONObject(token.body()).getString("id_token")
    }
}
