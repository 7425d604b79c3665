package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONObject

/**
 * Per-user rows on the server: the device state (dismissals, source attributions, removed members)
 * and the synced settings with their per-key stamps.
 */
class DeviceStateServerClient(private val transport: ServerTransport) {

    /** The user's device-state object; empty when never written. */
    suspend fun loadUserDeviceState(userId: String): JSONObject =
        transport.json("GET", serverPath("v1/device-state", userId), LABEL).optJSONObject("state") ?: JSONObject()

    /** Stores [state]'s top-level keys into the user's device state and returns the stored state. */
    suspend fun saveUserDeviceState(userId: String, state: JSONObject): JSONObject =
        transport.json(
            "PUT",
            serverPath("v1/device-state", userId),
            LABEL,
            JSONObject().put("state", state).put("last_modified", System.currentTimeMillis() / 1000.0),
        ).optJSONObject("state") ?: JSONObject()

    /** The user's settings row: `settings`, `stamps` and `last_modified`. */
    suspend fun loadUserSettings(userId: String): JSONObject =
        transport.json("GET", serverPath("v1/user-settings", userId), LABEL)

    /**
     * Writes [values] (null removes a key) as of [modifiedAt] (epoch seconds); [stamps] gives
     * single keys their own time. Returns the merged row.
     */
    suspend fun saveUserSettings(userId: String, values: JSONObject, modifiedAt: Double, stamps: JSONObject? = null): JSONObject =
        transport.json(
            "PUT",
            serverPath("v1/user-settings", userId),
            LABEL,
            JSONObject().put("settings", values).put("last_modified", modifiedAt).apply { stamps?.let { put("stamps", it) } },
        )

    private companion object {
        const val LABEL = "DeviceState"
    }
}
