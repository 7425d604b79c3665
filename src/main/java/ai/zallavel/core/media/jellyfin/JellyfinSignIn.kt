/*
 * Signs a Jellyfin administrator in with name and password, trades that session for a lasting app
 * API key, and saves the key and connection; it can also revoke the key and forget the connection.
 * run reads the server id from the public info, authenticates, refuses non-administrators, asks
 * for a key named for the app, then reads the key list back to find it, since the create call's
 * response is not used. The key goes into the keychain by server id before the connection is
 * saved, and library names are then read with that key.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpException
import ai.zallavel.core.media.localizedDescriptionText
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** A finished sign-in: the saved connection and the server's library names. */
data class JellyfinSignInResult(
    val connection: JellyfinConnection,
    val libraryNames: List<String>,
    val user: JellyfinItem? = null,
)

/**
 * Signs an administrator in once to make an app API key (`Auth/Keys`), keeps the key in the
 * keychain and the connection in the store; the password is used for that one call only.
 */
class JellyfinSignIn(
    private val mediaHttp: MediaHttp,
    private val keychain: JellyfinKeychain,
    private val connections: JellyfinConnectionStore,
) {
    suspend fun run(root: String, userName: String, password: String): JellyfinSignInResult {
        val base = root.trimEnd('/')
        val info = JellyfinClient.publicInfo(base, mediaHttp)
        val auth = mediaHttp.send(
            "POST", "$base/Users/AuthenticateByName", JellyfinClient.authHeaders(null),
            JSONObject().put("Username", userName).put("Pw", password), TIMEOUT,
        )
        // Checked before requireJson so a wrong name or password gets its own message.
        if (auth.status == 401) throw MediaHttpException(401, "Jellyfin did not accept that name and password")
        val session = auth.requireJson("Jellyfin")
        val sessionToken = session.getString("AccessToken")
        val user = session.getJSONObject("User")
        // Only a user whose Policy says IsAdministrator may go on; a missing Policy counts as not.
        if (user.optJSONObject("Policy")?.optBoolean("IsAdministrator") != true) {
            throw MediaHttpException(403, "${user.optString("Name")} is not a Jellyfin administrator; sign in with one.")
        }
        val headers = JellyfinClient.authHeaders(sessionToken)
        mediaHttp.send("POST", "$base/Auth/Keys?App=$APP", headers, null, TIMEOUT).requireSuccess("Jellyfin")
        // Earlier sign-ins can leave older keys with the same AppName, so the one with the
        // greatest DateCreated, compared as strings, is taken.
        val key = JSONObject(mediaHttp.get("$base/Auth/Keys", headers, TIMEOUT).requireSuccess("Jellyfin").text)
            .optJSONArray("Items").objects().filter { it.optString("AppName") == APP }
            .maxByOrNull { it.optString("DateCreated") }?.optString("AccessToken")
            ?: throw MediaHttpException(500, "Jellyfin made no key for this app")
        // Logout is best effort; the app key, not the session token, is what is kept.
        runCatching { mediaHttp.send("POST", "$base/Sessions/Logout", headers, null, TIMEOUT) }
        keychain.setToken(info.serverId, key)
        // A remote URL saved for this same server id carries over; another server starts with
        // none.
        val previousRemote = connections.current?.config?.takeIf { it.serverId == info.serverId }?.remoteUrl
        val connection = JellyfinConnection(JellyfinConfig(info.serverId, info.serverName, base, previousRemote), user.getString("Id"), user.optString("Name"))
        connections.save(connection)
        // Names are informational; any failure gives an empty list without undoing the sign-in.
        val names = runCatching {
            JSONArray(mediaHttp.get("$base/Library/VirtualFolders", JellyfinClient.authHeaders(key), TIMEOUT).requireSuccess("Jellyfin").text)
                .objects().map { it.optString("Name") }
        }.getOrDefault(emptyList())
        return JellyfinSignInResult(connection, names, JellyfinItem(user.getString("Id"), user.optString("Name"), null))
    }

    /** Revokes the app key on the server and forgets the connection; true when the server took the key back. */
    suspend fun disconnect(connection: JellyfinConnection): Boolean {
        val serverId = connection.config.serverId
        val key = keychain.token(serverId)
        // With no stored key, no request is made; a non-success status gives false.
        val revoked = key != null && try {
            mediaHttp.send("DELETE", "${connection.config.baseUrl.trimEnd('/')}/Auth/Keys/$key", JellyfinClient.authHeaders(key), null, TIMEOUT).isSuccess
        } catch (e: IOException) {
            AppLogger.warning("Jellyfin key revoke failed: ${e.localizedDescriptionText()}")
            false
        }
        // The local key and connection are dropped even when revoking failed.
        keychain.remove(serverId)
        if (connections.current?.config?.serverId == serverId) connections.save(null)
        return revoked
    }

    private companion object {
        const val APP = "ZallaVel"
        const val TIMEOUT = 20.0
    }
}
