/*
 * Reads and writes playback positions on the server through ServerTransport. WatchProgressRecord
 * converts itself to and from the server's snake_case JSON. fetchAll parses each object of a GET's
 * "records" array. save sends one record with PUT and returns the server's answer parsed back into
 * a record.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import org.json.JSONObject

/** How far into a movie or an episode playback got. [updatedAt] is epoch seconds. */
data class WatchProgressRecord(
    val tmdbId: Int,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val positionMs: Int,
    val durationMs: Int,
    val updatedAt: Double = 0.0,
) {
    /** The watched share, 0 to 1; 0 when the duration is unknown. */
    val fraction: Double get() = if (durationMs <= 0) 0.0 else (positionMs.toDouble() / durationMs).coerceIn(0.0, 1.0)

    /**
     * Season and episode are written as JSON null when absent, so a movie's record carries
     * explicit nulls instead of missing keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("tmdb_id", tmdbId)
        .put("season_number", seasonNumber ?: JSONObject.NULL)
        .put("episode_number", episodeNumber ?: JSONObject.NULL)
        .put("position_ms", positionMs)
        .put("duration_ms", durationMs)
        .put("updated_at", updatedAt)

    companion object {
        // Missing whole-number fields read as 0 through optInt, and a missing updated_at reads as
        // 0.0.
        fun from(json: JSONObject): WatchProgressRecord = WatchProgressRecord(
            tmdbId = json.optInt("tmdb_id"),
            seasonNumber = json.intOrNull("season_number"),
            episodeNumber = json.intOrNull("episode_number"),
            positionMs = json.optInt("position_ms"),
            durationMs = json.optInt("duration_ms"),
            updatedAt = json.optDouble("updated_at", 0.0),
        )
    }
}

/** The user's playback positions on the server. */
class WatchProgressServerClient(private val transport: ServerTransport) {

    /**
     * A response without "records" is handed to objects() as null, and the result depends on how
     * that helper treats it.
     */
    suspend fun fetchAll(): List<WatchProgressRecord> =
        transport.json("GET", "v1/watch-progress", LABEL).optJSONArray("records").objects().map(WatchProgressRecord::from)

    /**
     * Returns what the server sent back, not the record passed in, so any field the server leaves
     * out comes back as 0 or null.
     */
    suspend fun save(record: WatchProgressRecord): WatchProgressRecord =
        WatchProgressRecord.from(transport.json("PUT", "v1/watch-progress", LABEL, record.toJson()))

    private companion object {
        const val LABEL = "WatchProgress"
    }
}
