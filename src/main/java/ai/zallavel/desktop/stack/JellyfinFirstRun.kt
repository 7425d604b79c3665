package ai.zallavel.desktop.stack

import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import org.json.JSONObject
import java.io.IOException

/**
 * Creates Jellyfin's first account through its own web API, so the person never
 * meets the Jellyfin site.
 *
 * The chore is a fixed, ordered sequence of calls: set the language (defaults to
 * English), hand the credential in, turn remote access off, then complete the
 * startup wizard. A second call to [createAccount] is refused once the wizard is
 * done, so an existing account is never overwritten.
 *
 * The connectivity probe here is the unauthenticated `System/Info/Public`, since
 * first-run has no access token.
 */
public class JellyfinFirstRun(
    private val http: MediaHttp,
    private val baseUrl: String = LOCAL,
) {
    /** Whether Jellyfin still needs its first account (the startup wizard is open). */
    public suspend fun needsAccount(): Boolean {
        // No token exists during first run, so only this unauthenticated probe can be used. A
        // reply that isn't a JSON object throws rather than being guessed at.
        val info = call("GET", "System/Info/Public").jsonObject()
            ?: throw MediaServerFirstRunException("Jellyfin on this PC sent an answer we couldn't read.")
        // A reply without the flag counts as completed, so createAccount refuses instead of
        // risking an overwrite.
        return !info.optBoolean("StartupWizardCompleted", true)
    }

    /** Whether the startup wizard has been completed; false when Jellyfin can't be
     *  reached or its answer can't be read. */
    public suspend fun hasAccount(): Boolean {
        val info = try {
            call("GET", "System/Info/Public").jsonObject()
        } catch (_: MediaServerFirstRunException) {
            null
        }
        // Unreachable, unreadable, or missing the flag all read as false, so a missing flag is
        // false both here and in needsAccount.
        return info != null && info.has("StartupWizardCompleted")
            && info.optBoolean("StartupWizardCompleted", false)
    }

    /**
     * Create the household's first administrator, leaving remote access off.
     * [uiCulture] defaults to English; [country] is the metadata country code
     * ("US" default). Refuses once an account exists. Never logs [name] or [password].
     */
    public suspend fun createAccount(name: String, password: String, uiCulture: String = "en-US", country: String = "US") {
        // Throws IllegalArgumentException, not MediaServerFirstRunException.
        require(name.isNotBlank()) { "a user name" }
        if (!needsAccount()) throw MediaServerFirstRunException(
            "This Jellyfin already has an account. Sign in with it instead.",
        )

        // "en-US" gives "en". A value with no dash is used whole.
        val language = uiCulture.substringBefore('-')
        call("POST", "Startup/Configuration", JSONObject()
            .put("UICulture", uiCulture)
            .put("MetadataCountryCode", country)
            .put("PreferredMetadataLanguage", language))

        call("GET", "Startup/User") // Read the pending first user before posting it.
        // Only the name is trimmed. The password is sent exactly as given.
        call("POST", "Startup/User", JSONObject().put("Name", name.trim()).put("Password", password))

        call("POST", "Startup/RemoteAccess", JSONObject().put("EnableRemoteAccess", false).put("EnableAutomaticPortMapping", false))
        // Must stay last. Once it succeeds, needsAccount turns false and a second createAccount is
        // refused.
        call("POST", "Startup/Complete")
    }

    private suspend fun call(method: String, path: String, json: JSONObject? = null): MediaHttpResponse {
        val url = baseUrl.trimEnd('/') + "/" + path
        val response = try {
            // Only IOException is reworded. Other exceptions from send propagate unchanged.
            http.send(method, url, mapOf("Accept" to "application/json"), json, TIMEOUT_SECONDS)
        } catch (e: IOException) {
            throw MediaServerFirstRunException(
                "Jellyfin on this PC isn't answering yet. Give it a moment and try again.", e,
            )
        }
        // Any non-2xx status throws, including the probe's, and every one uses the refused-account
        // wording.
        if (response.status !in 200..299) {
            throw MediaServerFirstRunException(
                "Jellyfin on this PC refused the new account (error ${response.status}).",
            )
        }
        return response
    }

    companion object {
        const val LOCAL = "http://127.0.0.1:8096"
        // Per-request timeout for the local wizard calls.
        private const val TIMEOUT_SECONDS = 20.0
    }
}
