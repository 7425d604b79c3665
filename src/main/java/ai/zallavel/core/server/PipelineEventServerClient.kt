/*
 * Moves pipeline events between the app and the server. PipelineEventRecord converts itself to the
 * server's snake_case JSON with toJson and back again with from. save posts a record and returns
 * the server's answer decoded again. The three fetch methods build different query strings, and
 * all of them go through the private fetch, which decodes the "events" array into records. A
 * refused call throws from the shared json helper before anything is decoded.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.stringOrNull
import org.json.JSONObject

/** One step of a title through the pipeline, as the server keeps it. [timestamp] is epoch seconds. */
data class PipelineEventRecord(
    val id: String,
    val timestamp: Double,
    val tmdbId: Int,
    val eventType: String,
    val title: String,
    val source: String,
    val severity: String,
    val userId: String? = null,
    val clientId: String? = null,
    val watchlistItemId: String? = null,
    val newStatus: String? = null,
    val episodeTag: String? = null,
    val tmdbEpisodeTag: String? = null,
    val plexRatingKey: String? = null,
    val viewCount: Int? = null,
) {
    /**
     * Optional fields are sent as explicit JSON null rather than left out. The keys must match the
     * names that from reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("timestamp", timestamp).put("tmdb_id", tmdbId).put("event_type", eventType)
        .put("title", title).put("source", source).put("severity", severity)
        .put("user_id", userId ?: JSONObject.NULL).put("client_id", clientId ?: JSONObject.NULL)
        .put("watchlist_item_id", watchlistItemId ?: JSONObject.NULL).put("new_status", newStatus ?: JSONObject.NULL)
        .put("episode_tag", episodeTag ?: JSONObject.NULL).put("tmdb_episode_tag", tmdbEpisodeTag ?: JSONObject.NULL)
        .put("plex_rating_key", plexRatingKey ?: JSONObject.NULL).put("view_count", viewCount ?: JSONObject.NULL)

    /**
     * Membership in DOWNLOAD_PHASE is an exact, case-sensitive string match.
     */
    companion object {
        /** The statuses of a title on its way down (requested up to processed). */
        val DOWNLOAD_PHASE: Set<String> = setOf("requested", "downloading", "downloaded", "processing")

        // Missing required fields do not throw. Strings become empty, tmdbId becomes 0, and
        // timestamp becomes 0.0.
        fun from(json: JSONObject): PipelineEventRecord = PipelineEventRecord(
            id = json.optString("id"),
            timestamp = json.optDouble("timestamp", 0.0),
            tmdbId = json.optInt("tmdb_id"),
            eventType = json.optString("event_type"),
            title = json.optString("title"),
            source = json.optString("source"),
            severity = json.optString("severity"),
            userId = json.stringOrNull("user_id"),
            clientId = json.stringOrNull("client_id"),
            watchlistItemId = json.stringOrNull("watchlist_item_id"),
            newStatus = json.stringOrNull("new_status"),
            episodeTag = json.stringOrNull("episode_tag"),
            tmdbEpisodeTag = json.stringOrNull("tmdb_episode_tag"),
            plexRatingKey = json.stringOrNull("plex_rating_key"),
            viewCount = json.intOrNull("view_count"),
        )
    }
}

/** The household's pipeline events on the server. */
class PipelineEventServerClient(private val transport: ServerTransport) {

    /**
     * If the server answers with no body, json returns an empty object and the decoded record has
     * an empty id and a zero timestamp.
     */
    suspend fun save(record: PipelineEventRecord): PipelineEventRecord =
        PipelineEventRecord.from(transport.json("POST", "v1/pipeline-events", LABEL, record.toJson()))

    /** The newest events of [userIds] after [since] (epoch seconds), at most [limit]. */
    suspend fun fetchRecent(userIds: Collection<String>, since: Double, limit: Int): List<PipelineEventRecord> =
        fetch(query("user_ids" to userIds.joined(), "since" to since, "limit" to limit))

    /**
     * Unlike fetchRecent, this sends no since or limit.
     */
    suspend fun fetchForWatchlistItem(userIds: Collection<String>, itemId: String): List<PipelineEventRecord> =
        fetch(query("user_ids" to userIds.joined(), "watchlist_item_id" to itemId))

    /**
     * Filters the events by the TMDB id only.
     */
    suspend fun fetchByTmdbId(userIds: Collection<String>, tmdbId: Int): List<PipelineEventRecord> =
        fetch(query("user_ids" to userIds.joined(), "tmdb_id" to tmdbId))

    /**
     * The query string is appended directly to the path, so it must arrive fully built, as the
     * callers' query results are.
     */
    private suspend fun fetch(query: String): List<PipelineEventRecord> =
        transport.json("GET", "v1/pipeline-events$query", LABEL).optJSONArray("events").objects().map(PipelineEventRecord::from)

    private companion object {
        // Passed as the label on every call this client makes.
        const val LABEL = "PipelineEvents"
    }
}
