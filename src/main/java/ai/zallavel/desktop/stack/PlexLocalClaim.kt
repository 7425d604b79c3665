package ai.zallavel.desktop.stack

import ai.zallavel.core.media.MediaHttp
import java.io.IOException
import org.json.JSONObject

/** First claim of the local Plex Media Server: binds the unclaimed server to the signed-in account. */
class PlexLocalClaim(
    private val http: MediaHttp,
    private val baseUrl: String = LOCAL,
) {
    /** Is the local Plex up and still unclaimed?
     *  - throws [MediaServerFirstRunException] when its `/identity` isn't answering at all. */
    suspend fun isUnclaimed(): Boolean {
        val response = try {
            http.get("${baseUrl.trimEnd('/')}/identity", mapOf("Accept" to "application/json"), TIMEOUT_SECONDS)
        } catch (e: IOException) {
            throw MediaServerFirstRunException(
                "Plex Media Server on this PC isn't answering yet. Give it a moment and try again.", e,
            )
        }
        // A server that answers with a non-2xx status is reachable, so this returns false instead
        // of throwing.
        if (response.status !in 200..299) return false
        // Only an explicit false counts as unclaimed. A missing or unreadable `claimed` value
        // (null) gives false here, just as it does in isClaimed.
        return parseClaimed(response.text) == false
    }

    /** Is this server already owned?
     *  - false when the request itself failed or didn't come back 2xx, so the caller can simply ask again. */
    suspend fun isClaimed(): Boolean {
        val response = try {
            http.get("${baseUrl.trimEnd('/')}/identity", mapOf("Accept" to "application/json"), TIMEOUT_SECONDS)
        } catch (e: IOException) {
            // Failures are swallowed so the caller can poll until the claim takes effect.
            return false
        }
        if (response.status !in 200..299) return false
        return parseClaimed(response.text) == true
    }

    /** This server's id (`machineIdentifier` from the unauthenticated `/identity`).
     *  - null when Plex isn't answering, didn't answer 2xx, or the body carries no id. */
    suspend fun machineIdentifier(): String? {
        val response = try {
            http.get("${baseUrl.trimEnd('/')}/identity", mapOf("Accept" to "application/json"), TIMEOUT_SECONDS)
        } catch (e: IOException) {
            return null
        }
        if (response.status !in 200..299) return null
        return parseMachineIdentifier(response.text)
    }

    /** Claim the server for the account behind [authToken]: fetch a claim token from plex.tv, then
     *  hand it to the local server's `/myplex/claim`. */
    suspend fun claim(authToken: String, clientIdentifier: String) {
        val headers = mapOf(
            "Accept" to "application/json",
            "X-Plex-Token" to authToken,
            "X-Plex-Client-Identifier" to clientIdentifier,
            "X-Plex-Product" to "ZallaVel",
        )
        val tokenResponse = try {
            http.get(CLAIM_TOKEN_URL, headers, TIMEOUT_SECONDS)
        } catch (e: IOException) {
            throw MediaServerFirstRunException("Couldn't reach plex.tv. Check the connection and try again.", e)
        }
        // Absence and a wrong token shape are the same thing to us: no claim.
        val claim = tokenResponse.takeIf { it.status in 200..299 }
            ?.jsonObject()?.optString("token")?.takeIf { it.startsWith("claim-") }
            ?: throw MediaServerFirstRunException("plex.tv didn't give a claim for this server (error ${tokenResponse.status}).")

        // The claim token goes in the query string, not a form body.
        val claimUrl = http.url("${baseUrl.trimEnd('/')}/myplex/claim", listOf("token" to claim))
        val claimResponse = try {
            // The local call drops the account's X-Plex-Token. Only the claim token in the query
            // string travels to the local server.
            http.send("POST", claimUrl, headers - "X-Plex-Token", timeoutSeconds = TIMEOUT_SECONDS)
        } catch (e: IOException) {
            throw MediaServerFirstRunException("Plex Media Server on this PC stopped answering. Try again.", e)
        }
        if (claimResponse.status !in 200..299) {
            throw MediaServerFirstRunException("Plex Media Server on this PC refused the claim (error ${claimResponse.status}).")
        }
    }

    companion object {
        const val LOCAL = "http://127.0.0.1:32400"
        const val CLAIM_TOKEN_URL = "https://plex.tv/api/claim/token.json"
        /**
         * This one limit applies to every call, both local and to plex.tv.
         */
        private const val TIMEOUT_SECONDS = 20.0

        /** Read `claimed` from the `MediaContainer` `/identity` returns, as JSON or, failing that,
         *  as an XML attribute.
         *  - null when the value is missing or of an unexpected type. */
        fun parseClaimed(body: String): Boolean? {
            // Once the body parses as JSON with a MediaContainer, the XML fallback is never tried,
            // even when `claimed` is absent.
            runCatching { JSONObject(body).getJSONObject("MediaContainer") }.getOrNull()?.let { container ->
                return when (val raw = container.opt("claimed")) {
                    is Boolean -> raw
                    is Number -> raw.toInt() != 0
                    is String -> raw == "1" || raw.equals("true", ignoreCase = true)
                    else -> null
                }
            }
            // This XML fallback accepts only "1" or "true", and it is case-sensitive, unlike the
            // JSON branch. An empty attribute gives false, and a missing one gives null.
            return Regex("claimed=\"([^\"]*)\"").find(body)?.let { it.groupValues[1] == "1" || it.groupValues[1] == "true" }
        }

        /** Read `machineIdentifier` from the `MediaContainer` `/identity` returns, as JSON or, failing
         *  that, as an XML attribute.
         *  - null when the body carries neither, or the JSON id is blank. */
        fun parseMachineIdentifier(body: String): String? {
            // A JSON body with a blank id returns null straight away, without trying the XML
            // fallback.
            runCatching { JSONObject(body).getJSONObject("MediaContainer") }.getOrNull()?.let { container ->
                return container.optString("machineIdentifier").takeIf { it.isNotBlank() }
            }
            // The pattern needs at least one character, so an empty attribute gives null.
            return Regex("machineIdentifier=\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        }
    }
}
