package ai.zallavel.desktop.signin

import ai.zallavel.core.net.AppleReturn
import ai.zallavel.core.net.AppleWebAuth
import ai.zallavel.core.net.orgoSetting
import ai.zallavel.desktop.DesktopSecrets
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Browser-based sign-in workflows for the desktop app.
 *
 * Both providers open the system browser, receive the result on a local
 * loopback server, and resolve the shared [BrowserOutcome]:
 *  - Google: OAuth 2.0 Authorization Code with S256 PKCE; the returned
 *    code is exchanged at Google's token endpoint for an `id_token`.
 *  - Apple: via [AppleWebAuth], which builds the authorize URL and decodes
 *    the fields the loopback server receives.
 */
class DesktopSignIn(
    private val http: OkHttpClient,
    private val apple: AppleWebAuth,
) {

    /** The loopback currently awaiting a browser return, so [cancel] can
     *  wake the exact open/await call. */
    @Volatile private var waiting: LoopbackReturn? = null

    /**
     * An empty client id disables Google sign-in.
     */
    val googleAvailable: Boolean get() = DesktopSecrets.googleClientId.isNotEmpty()
    val appleAvailable: Boolean get() = apple.isAvailable()

    /**
     * Aborts whichever browser workflow is in flight so its suspended
     * `openAndAwait` returns now. No-op when nothing is in flight.
     */
    fun cancel() {
        waiting?.cancel()
    }

    private suspend fun await(
        loopback: LoopbackReturn,
        url: String,
        state: String,
    ): Map<String, String>? {
        // Published before the browser opens so that cancel() can reach a wait that is already
        // underway.
        waiting = loopback
        try {
            return loopback.openAndAwait(url, state)
        } finally {
            // Clear only if this call still owns the slot. A newer workflow may already have
            // replaced it, and its cancel target must survive.
            if (waiting === loopback) waiting = null
        }
    }

    suspend fun google(): BrowserOutcome {
        val loopback = LoopbackReturn.open()
        val verifier = randomToken()
        val state = randomToken()
        val redirect = loopback.redirectUri()
        val url = GOOGLE_AUTHORIZE +
            "?" + query(
                "client_id" to DesktopSecrets.googleClientId,
                "redirect_uri" to redirect,
                "response_type" to "code",
                "scope" to "openid email profile",
                "code_challenge" to sha256Base64Url(verifier),
                "code_challenge_method" to "S256",
                "state" to state,
                "prompt" to "select_account",
            )
        val fields = await(loopback, url, state) ?: return BrowserOutcome.Failed(GOOGLE_UNFINISHED)
        // A wait the user cancelled reports nothing further.
        if (loopback.wasCancelled) return BrowserOutcome.Cancelled
        // A return whose state differs from the one just generated was not produced by this
        // request, so it is rejected.
        if (fields["state"] != state) return BrowserOutcome.Failed(GOOGLE_UNFINISHED)
        if (fields["error"] == "access_denied") return BrowserOutcome.Cancelled
        val code = fields["code"] ?: return BrowserOutcome.Failed(GOOGLE_UNFINISHED)
        // execute() blocks, so the token exchange runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
                .add("code", code)
                .add("client_id", DesktopSecrets.googleClientId)
                .add("client_secret", DesktopSecrets.googleClientSecret)
                .add("redirect_uri", redirect)
                .add("grant_type", "authorization_code")
                .add("code_verifier", verifier)
                .build()
            // Any network, I/O or JSON failure becomes null and is reported as Failed.
            runCatching {
                http.newCall(
                    Request.Builder().url(GOOGLE_TOKEN).post(form).build(),
                ).execute().use { response ->
                    val body = JSONObject(response.body.string())
                    // Returns a token only on an HTTP success with a non-blank id_token.
                    body.optString("id_token")
                        .takeIf { response.isSuccessful && it.isNotBlank() }
                }
            }.getOrNull()
                ?.let(BrowserOutcome::Google)
                ?: BrowserOutcome.Failed(GOOGLE_UNFINISHED)
        }
    }

    suspend fun apple(): BrowserOutcome {
        val loopback = LoopbackReturn.open()
        val url = apple.start("loopback" + loopback.port)
        val state = apple.pendingState()
            ?: return BrowserOutcome.Failed(APPLE_UNFINISHED).also { loopback.close() }
        val fields = await(loopback, url, state) ?: return BrowserOutcome.Failed(APPLE_UNFINISHED)
        // A cancel that landed while waiting must not become a completed sign-in.
        if (loopback.wasCancelled) return BrowserOutcome.Cancelled
        return when (val answer = apple.answer(fields)) {
            is AppleReturn.Token -> BrowserOutcome.Apple(answer.identityToken, answer.rawNonce)
            AppleReturn.Cancelled -> BrowserOutcome.Cancelled
            is AppleReturn.Failed -> BrowserOutcome.Failed(
                if (answer.message == "Apple sign-in didn't finish. Try again, or continue with Google.") {
                    // Matching uses the exact text, so any rewording of that message passes it
                    // through unchanged.
                    APPLE_UNFINISHED  // drop the suggestion to continue with Google
                } else answer.message,
            )
        }
    }

    private companion object {
        /** Google's sign-in and token addresses; the ORGO_GOOGLE_* settings point a run elsewhere. */
        val GOOGLE_AUTHORIZE = orgoSetting("ORGO_GOOGLE_AUTHORIZE_URL") ?: "https://accounts.google.com/o/oauth2/v2/auth"
        val GOOGLE_TOKEN = orgoSetting("ORGO_GOOGLE_TOKEN_URL") ?: "https://oauth2.googleapis.com/token"
        const val GOOGLE_UNFINISHED = "Google sign-in didn't finish. Try again."
        const val APPLE_UNFINISHED = "Apple sign-in didn't finish. Try again."
        const val RANDOM_BYTES = 32

        /**
         * URLEncoder turns spaces into '+'. They are rewritten as %20, so "openid email profile"
         * becomes "openid%20email%20profile".
         */
        fun query(vararg values: Pair<String, String>): String = values.joinToString("&") { (key, value) ->
            "$key=" + URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
        }

        /**
         * 32 random bytes encode to 43 URL-safe characters without padding. They are used both as
         * the PKCE verifier and as the state.
         */
        fun randomToken(): String = ByteArray(RANDOM_BYTES)
            .also(SecureRandom()::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        /**
         * Produces the S256 challenge: SHA-256 of the verifier's UTF-8 bytes, base64url-encoded
         * without padding. The 32-byte digest gives 43 characters.
         */
        fun sha256Base64Url(value: String): String = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    }
}
