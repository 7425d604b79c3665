package ai.zallavel.core.media.mdblist

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The saved MDBList connection (the API key itself lives in the keychain under [id]). */
data class MDBListConnection(
    val id: String,
    val isConnected: Boolean,
    val username: String? = null,
    val syncEnabled: Boolean = true,
    val syncIntervalMinutes: Int = DEFAULT_SYNC_INTERVAL,
    val lastSyncDate: Instant? = null,
    val selectedListIds: List<Int> = emptyList(),
    val lastSyncTotalMovies: Int? = null,
    val lastSyncTotalShows: Int? = null,
) {
    /** The settings value (`mdblistConnectionJson`). */
    fun toJson(): String = JSONObject()
        .put("id", id).put("isConnected", isConnected).put("username", username)
        .put("syncEnabled", syncEnabled).put("syncIntervalMinutes", syncIntervalMinutes)
        .put("lastSyncDate", lastSyncDate?.epochSecond)
        .put("selectedListIds", JSONArray(selectedListIds))
        .put("lastSyncTotalMovies", lastSyncTotalMovies).put("lastSyncTotalShows", lastSyncTotalShows)
        .toString()

    companion object {
        /** The sync intervals the settings page offers, in minutes. */
        val SUPPORTED_SYNC_INTERVALS = listOf(60, 180, 360, 720, 1440)
        const val DEFAULT_SYNC_INTERVAL = 360

        /** [minutes] when it is offered, else the nearest offered value; the default for null. */
        fun supportedSyncInterval(minutes: Int?): Int =
            minutes?.let { m -> SUPPORTED_SYNC_INTERVALS.minBy { kotlin.math.abs(it - m) } } ?: DEFAULT_SYNC_INTERVAL

        /** Reads a settings value; null when there is none or it does not parse. */
        fun fromJson(raw: String?): MDBListConnection? = raw?.let {
            runCatching {
                val j = JSONObject(it)
                val ids = j.optJSONArray("selectedListIds")
                MDBListConnection(
                    id = j.getString("id"),
                    isConnected = j.optBoolean("isConnected"),
                    username = j.optString("username").takeIf { u -> j.has("username") && u.isNotEmpty() },
                    syncEnabled = j.optBoolean("syncEnabled", true),
                    syncIntervalMinutes = j.optInt("syncIntervalMinutes", DEFAULT_SYNC_INTERVAL),
                    lastSyncDate = if (j.has("lastSyncDate")) Instant.ofEpochSecond(j.getLong("lastSyncDate")) else null,
                    selectedListIds = ids?.let { a -> (0 until a.length()).map(a::getInt) } ?: emptyList(),
                    lastSyncTotalMovies = if (j.has("lastSyncTotalMovies")) j.getInt("lastSyncTotalMovies") else null,
                    lastSyncTotalShows = if (j.has("lastSyncTotalShows")) j.getInt("lastSyncTotalShows") else null,
                )
            }.getOrNull()
        }
    }
}

/** One of the user's MDBList lists. */
data class MDBListUserList(val id: Int, val name: String, val itemCount: Int)

/** What one sync did. */
data class MDBListSyncResult(
    val totalMovies: Int,
    val totalShows: Int,
    val addedMovies: Int,
    val addedShows: Int,
    val errors: List<String>,
) {
    val hasErrors: Boolean get() = errors.isNotEmpty()

    val summary: String
        get() = if (hasErrors) {
            "${errors.size} item${if (errors.size == 1) "" else "s"} failed: ${errors.first()}"
        } else {
            "Added $addedMovies movie${if (addedMovies == 1) "" else "s"} and $addedShows show${if (addedShows == 1) "" else "s"}."
        }
}
