package ai.zallavel.core.net

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** What Apple's web sign-in handed back. */
sealed interface AppleReturn {
    /** Signed in: the identity token and the raw nonce whose SHA-256 it carries. */
    data class Token(val identityToken: String, val rawNonce: String) : AppleReturn

    data object Cancelled : AppleReturn

    data class Failed(val message: String) : AppleReturn
}

/**
 * Sign in with Apple on the web. Apple only returns to an https address registered for the
 * services id, so it posts to the app server's return address, which hands the browser on to the
 * address named in the state's first part (`loopback<port>`: this machine's loopback listener).
 *
 * @param servicesId the Apple services id; empty means Apple sign-in is not built in.
 * @param returnUrl the app server's return address registered with Apple.
 * @param authorizeUrl Apple's authorize page; the `ORGO_APPLE_AUTHORIZE_URL` setting replaces it.
 */
class AppleWebAuth(
    private val servicesId: String,
    private val returnUrl: String,
    private val authorizeUrl: String = orgoSetting(AUTHORIZE_SETTING) ?: AUTHORIZE_URL,
) {
    /** Builds the return address from the server's base URL. */
    constructor(servicesId: String, http: OrgoHttp) : this(servicesId, "${http.baseUrl}/v1/auth/apple/return")

    private class Pending(val state: String, val rawNonce: String)

    @Volatile private var pending: Pending? = null

    fun isAvailable(): Boolean = servicesId.isNotEmpty()

    /**
     * Starts a sign-in that returns to [returnTo] (`loopback<port>`) and gives the authorize URL to
     * open in the browser.
     */
    fun start(returnTo: String): String {
        val started = Pending(state = "$returnTo.${random()}", rawNonce = random())
        pending = started
        return authorizeUrl + "?" + listOf(
            "client_id" to servicesId,
            "redirect_uri" to returnUrl,
            "response_type" to "code id_token",
            "response_mode" to "form_post",
            "scope" to "name email",
            "state" to started.state,
            "nonce" to sha256Hex(started.rawNonce),
        ).joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20") }
    }

    /** The state the sign-in in flight expects back; null when none is in flight. */
    fun pendingState(): String? = pending?.state

    /** Reads the fields the loopback listener received; the sign-in in flight ends here. */
    fun answer(fields: Map<String, String>): AppleReturn {
        val started = pending ?: return AppleReturn.Failed(UNFINISHED)
        pending = null
        if (fields["state"] != started.state) return AppleReturn.Failed(UNFINISHED)
        if (fields["error"] == "user_cancelled_authorize") return AppleReturn.Cancelled
        val token = fields["id_token"]?.takeIf { it.isNotBlank() } ?: return AppleReturn.Failed(UNFINISHED)
        return AppleReturn.Token(token, started.rawNonce)
    }

    private companion object {
        const val AUTHORIZE_SETTING = "ORGO_APPLE_AUTHORIZE_URL"
        const val AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize"
        const val UNFINISHED = "Apple sign-in didn't finish. Try again, or continue with Google."

        fun random(): String = ByteArray(32).also(SecureRandom()::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
