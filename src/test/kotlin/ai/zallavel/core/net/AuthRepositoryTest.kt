package ai.zallavel.core.net

import ai.zallavel.desktop.signin.AccountService
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class AuthRepositoryTest {
    private val web = HttpClient.newHttpClient()

    /** An id token from the stand-in's Google, got the way the browser flow gets it. */
    private fun googleIdToken(): String {
        // 43 characters is the shortest verifier PKCE allows; the S256 challenge is the unpadded
        // base64url SHA-256 of it.
        val verifier = "v".repeat(43)
        val challenge = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // Nothing listens at this address; the code is taken from the Location header, since the
        // client does not follow redirects.
        val redirect = "http://127.0.0.1:9/"
        fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        val authorize = web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/oauth/google/authorize?client_id=c&redirect_uri=${enc(redirect)}" +
                "&response_type=code&scope=openid&code_challenge=$challenge&code_challenge_method=S256&state=s")).build(),
            BodyHandlers.discarding(),
        )
        // Takes the code parameter's value up to the next query separator.
        val code = authorize.headers().firstValue("Location").get().substringAfter("code=").substringBefore('&')
        val form = "code=$code&client_id=c&client_secret=x&redirect_uri=${enc(redirect)}&grant_type=authorization_code&code_verifier=$verifier"
        val token = web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/oauth/google/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            BodyHandlers.ofString(),
        )
        return JSONObject(token.body()).getString("id_token")
    }

    @Test
    fun signInWithGoogleReadsThePlanAndSignOutEndsIt() = runBlocking {
        val install = StandIn.install()
        // Signs in anonymously first, so the Google sign-in replaces an existing install session.
        install.auth.ensureSignedIn()
        install.auth.signInWithGoogle(googleIdToken())

        assertTrue(install.auth.session().signedIn)
        val email = AccountService(install.transport).account()?.first
        // The email the account endpoint reports must match the one the session holds.
        assertEquals(install.auth.session().accountEmail, email)
        val settings = SettingsRepository(install.transport, install.auth)
        assertIs<EntitlementRead.Confirmed>(settings.readEntitlement())
        assertEquals(install.identity.currentUserId, settings.household().userId)

        install.auth.signOut()
        assertFalse(install.auth.session().signedIn)
        // After sign-out the entitlement read reports SignedOut rather than failing.
        assertEquals(EntitlementRead.SignedOut, settings.readEntitlement())
    }

    @Test
    fun aRefusedTokenIsRenewedOnceAndTheCallRetried() = runBlocking {
        val install = StandIn.install()
        // Stores an access token the server refuses; the transport must renew it once and retry
        // the call for it to succeed.
        install.auth.storeServerToken("refused.by.server", 3600)
        assertTrue(install.transport.perform("GET", "v1/watch-progress", label = "test").isSuccess)
    }

    @Test
    fun aCallStillRefusedAfterRenewalAnswersTheRefusal() = runBlocking {
        // An anonymous install is refused the account read whatever its token.
        val install = StandIn.install()
        // The refusal that remains after renewal comes back as a 401 status, not an exception.
        assertEquals(401, install.transport.perform("GET", "v1/account", label = "test").status)
    }

    @Test
    fun aRevokedRefreshTokenEndsTheAccountSessionOnTheNextRenewal() = runBlocking {
        val install = StandIn.install()
        install.auth.signInWithGoogle(googleIdToken())
        val refresh = install.accounts.read()!!.refreshToken
        // Revokes the refresh token on the server, outside AuthRepository, so the local store
        // still holds it.
        install.http.post("v1/auth/signout", JSONObject().put("refresh_token", refresh))

        install.auth.currentToken(forceRefresh = true)
        assertFalse(install.auth.session().signedIn)
        // Once the session ends, the current user falls back to the install's own id.
        assertEquals(install.identity.installId, install.identity.currentUserId)
    }
}
