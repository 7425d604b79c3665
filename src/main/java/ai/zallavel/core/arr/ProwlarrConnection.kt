package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONObject

/** A saved Prowlarr server. A stored connection counts as connected; its API key is kept under [id]. */
data class ProwlarrConnection(
    val id: String = newConnectionId(),
    val name: String = "",
    val serverURL: String = "",
    val isConnected: Boolean = true,
    val addedAt: Instant? = null,
    /** Set when ZallaVel found and connected the Prowlarr on this PC itself. */
    val isManagedUpkeep: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("serverURL", serverURL).put("isConnected", isConnected)
        .putOpt("addedAt", addedAt?.toString()).put("isManagedUpkeep", isManagedUpkeep)

    companion object {
        fun fromJsonString(json: String?): ProwlarrConnection? {
            val o = jsonObjectOrNull(json) ?: return null
            return ProwlarrConnection(
                id = o.stringOrNull("id") ?: return null,
                name = o.optString("name"),
                serverURL = o.optString("serverURL"),
                isConnected = o.optBoolean("isConnected", true),
                addedAt = o.instantOrNull("addedAt"),
                isManagedUpkeep = o.optBoolean("isManagedUpkeep"),
            )
        }
    }
}
