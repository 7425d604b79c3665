package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.stringOrNull
import org.json.JSONArray
import org.json.JSONObject

/** One title or episode marked watched; [kind] is "movie" or "episode". */
data class WatchedRecord(val key: String, val kind: String, val addedByUserId: String?, val addedAt: Double)

/** The household's watched marks on the server. */
class WatchedStatusServerClient(private val transport: ServerTransport) {

    suspend fun fetchAll(): List<WatchedRecord> =
        transport.json("GET", "v1/watched", LABEL).optJSONArray("records").objects().map {
            WatchedRecord(it.optString("key"), it.optString("kind"), it.stringOrNull("added_by_user_id"), it.optDouble("added_at", 0.0))
        }

    /** The keys of watched movies. */
    suspend fun fetchWatchedKeys(): Set<String> = fetchAll().filter { it.kind == MOVIE }.mapTo(mutableSetOf()) { it.key }

    /** The keys of watched episodes. */
    suspend fun fetchWatchedEpisodeKeys(): Set<String> = fetchAll().filter { it.kind == EPISODE }.mapTo(mutableSetOf()) { it.key }

    /** Deletes the marks with [keys] that [userId] added; returns how many went. */
    suspend fun deleteAll(keys: Collection<String>, userId: String): Int =
        transport.json("POST", "v1/watched/delete", LABEL, JSONObject().put("keys", JSONArray(keys)).put("user_id", userId))
            .optInt("deleted")

    private companion object {
        const val LABEL = "Watched"
        const val MOVIE = "movie"
        const val EPISODE = "episode"
    }
}
