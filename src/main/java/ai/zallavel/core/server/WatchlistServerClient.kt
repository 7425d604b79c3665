/*
 * Reads and writes the household watchlist through ServerTransport and mirrors the last full
 * household read in the items StateFlow, optionally persisted as JSON in a KeyValueStore.
 * Construction seeds items from the cache when caching is on. refresh fetches for every household
 * user, publishes the result and rewrites the cache. save and delete act on single entries by id
 * and leave items untouched, so callers refresh to see their effect. itemJson and parseItem are
 * the one format shared by the server calls and the cache.
 */
package ai.zallavel.core.server

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.net.stringOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** One watchlist entry as the server stores it. Times are epoch seconds. */
data class WatchlistRecord(
    val id: String,
    val tmdbId: Int,
    val title: String,
    /** "movie" or "series". */
    val mediaType: String,
    val status: String,
    val year: Int? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val overview: String? = null,
    val genres: List<String> = emptyList(),
    val episodeTag: String? = null,
    val imdbId: String? = null,
    val addedByUserId: String? = null,
    val dateAdded: Double = 0.0,
    val dateStatusChanged: Double = 0.0,
    val errorMessage: String? = null,
)

/**
 * The household's watchlist on the server. [items] holds the last household read, kept in [cache]
 * while [cacheEnabled] so it is there at the next start before the server answers.
 */
class WatchlistServerClient(
    private val transport: ServerTransport,
    private val householdUserIds: () -> List<String>,
    private val cache: KeyValueStore,
    private val cacheEnabled: () -> Boolean,
) {
    /**
     * cacheEnabled is checked only here at construction; when it is false the flow starts empty
     * even if an older cache entry exists.
     */
    private val mutableItems = MutableStateFlow(if (cacheEnabled()) cached() else emptyList())
    val items: StateFlow<List<WatchlistRecord>> = mutableItems.asStateFlow()

    /** The entries of [userIds], newest first, at most [limit] when given. */
    suspend fun fetchAll(userIds: Collection<String>, limit: Int? = null): List<WatchlistRecord> =
        transport.json("GET", "v1/watchlist" + query("user_ids" to userIds.joined(), "limit" to limit), LABEL)
            .optJSONArray("items").objects().mapNotNull(::parseItem)

    /** The household owner's watchlist settings; null when none were saved. */
    suspend fun fetchHouseholdSettings(userIds: Collection<String>): JSONObject? =
        transport.json("GET", "v1/watchlist/settings" + query("user_ids" to userIds.joined()), LABEL).optJSONObject("settings")

    /** Re-reads the whole household's watchlist into [items]. */
    suspend fun refresh(): List<WatchlistRecord> {
        // householdUserIds is asked again on each refresh, so a membership change shows at the
        // next refresh; no limit is passed, so every entry is read.
        val all = fetchAll(householdUserIds())
        mutableItems.value = all
        // The cache uses the same itemJson shape that cached() decodes with parseItem. When
        // caching is off, an older cache entry is left in place rather than removed.
        if (cacheEnabled()) cache.edit().putString(CACHE_KEY, JSONArray(all.map(::itemJson)).toString()).commit()
        return all
    }

    /**
     * When the answer lacks an id or a TMDB id, parseItem gives null and the record that was sent
     * is returned instead.
     */
    suspend fun save(record: WatchlistRecord): WatchlistRecord =
        parseItem(transport.json("PUT", serverPath("v1/watchlist", record.id), LABEL, itemJson(record))) ?: record

    suspend fun delete(id: String) {
        // The response body is not read; any error handling rests on transport.json.
        transport.json("DELETE", serverPath("v1/watchlist", id), LABEL)
    }

    /**
     * A missing cache entry reads as an empty array. Unparseable text yields an empty list, and
     * entries without an id or a TMDB id are dropped.
     */
    private fun cached(): List<WatchlistRecord> =
        runCatching { JSONArray(cache.getString(CACHE_KEY, null) ?: "[]").objects().mapNotNull(::parseItem) }
            .getOrDefault(emptyList())

    companion object {
        private const val LABEL = "Watchlist"
        private const val CACHE_KEY = "watchlist.items"

        /** The server's JSON for [record]. */
        fun itemJson(record: WatchlistRecord): JSONObject = JSONObject()
            .put("id", record.id)
            .put("tmdb_id", record.tmdbId)
            .put("title", record.title)
            .put("media_type", record.mediaType)
            .put("status", record.status)
            .put("year", record.year ?: JSONObject.NULL)
            .put("poster_path", record.posterPath ?: JSONObject.NULL)
            .put("backdrop_path", record.backdropPath ?: JSONObject.NULL)
            .put("overview", record.overview ?: JSONObject.NULL)
            .put("genres", JSONArray(record.genres))
            .put("episode_tag", record.episodeTag ?: JSONObject.NULL)
            .put("imdb_id", record.imdbId ?: JSONObject.NULL)
            .put("added_by_user_id", record.addedByUserId ?: JSONObject.NULL)
            .put("date_added", record.dateAdded)
            .put("date_status_changed", record.dateStatusChanged)
            .put("error_message", record.errorMessage ?: JSONObject.NULL)

        /** The record in [json]; null when it lacks an id or a TMDB id. */
        fun parseItem(json: JSONObject): WatchlistRecord? {
            // For example, {"tmdb_id": 5} with no "id" returns null here, and fetchAll and
            // cached() skip it through mapNotNull.
            val id = json.stringOrNull("id") ?: return null
            val tmdbId = json.intOrNull("tmdb_id") ?: return null
            val genres = json.optJSONArray("genres")
            // Missing media_type and status fall back to "movie" and "watchlist", and each genre
            // is read with optString.
            return WatchlistRecord(
                id = id,
                tmdbId = tmdbId,
                title = json.optString("title"),
                mediaType = json.optString("media_type", "movie"),
                status = json.optString("status", "watchlist"),
                year = json.intOrNull("year"),
                posterPath = json.stringOrNull("poster_path"),
                backdropPath = json.stringOrNull("backdrop_path"),
                overview = json.stringOrNull("overview"),
                genres = if (genres == null) emptyList() else (0 until genres.length()).map { genres.optString(it) },
                episodeTag = json.stringOrNull("episode_tag"),
                imdbId = json.stringOrNull("imdb_id"),
                addedByUserId = json.stringOrNull("added_by_user_id"),
                dateAdded = json.optDouble("date_added", 0.0),
                dateStatusChanged = json.optDouble("date_status_changed", 0.0),
                errorMessage = json.stringOrNull("error_message"),
            )
        }
    }
}
