package ai.zallavel.core.arr

import ai.zallavel.core.secure.ApiKeyStore
import java.net.URLEncoder
import java.time.Instant
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** A movie Radarr holds. */
data class RadarrMovie(
    val id: Int,
    val tmdbId: Int,
    val title: String,
    val year: Int?,
    val path: String?,
    val monitored: Boolean,
    val hasFile: Boolean,
)

/** A row of Radarr's download queue. */
data class RadarrQueueItem(
    val id: Long,
    val movieId: Int?,
    /** The release's name. */
    val title: String?,
    val movieTitle: String?,
    val downloadId: String?,
)

/** One event of Radarr's history ("grabbed", "downloadFolderImported", …). */
data class RadarrHistoryRecord(
    val id: Int,
    val movieId: Int,
    val eventType: String,
    val sourceTitle: String?,
    val downloadId: String?,
)

/** The movie a downloaded file came from, found in Radarr's history. */
data class RadarrHistoryMatch(val title: String, val year: Int?, val downloadId: String?)

/** What Radarr reads out of a release name. */
data class RadarrParseResult(val movieTitle: String?, val year: Int?)

/** Radarr's REST API (v3), for the calls the app makes. */
class RadarrService(apiKeys: ApiKeyStore, http: OkHttpClient = defaultArrHttp) : MediaServerServiceBase(apiKeys, http) {

    override val appName = "Radarr"
    override val apiPath = "/api/v3"

    suspend fun fetchAllMovies(connection: RadarrConnection): List<RadarrMovie> =
        getArray(connection.serverURL, connection.id, "$apiPath/movie").map(::movie)

    /** The movie Radarr holds for [tmdbId], or null when it has none. */
    suspend fun fetchMovieStatus(tmdbId: Int, connection: RadarrConnection): RadarrMovie? =
        getArray(connection.serverURL, connection.id, "$apiPath/movie?tmdbId=$tmdbId").firstOrNull()?.let(::movie)

    /**
     * Adds [tmdbId] with the connection's quality profile, root folder, minimum availability and
     * search-on-add choice. A movie Radarr already has throws [IntegrationError.ItemAlreadyExists].
     */
    suspend fun addMovie(tmdbId: Int, connection: RadarrConnection): RadarrMovie {
        val profile = connection.qualityProfileId ?: throw IntegrationError.MissingConfiguration
        val root = connection.rootFolderPath ?: throw IntegrationError.MissingConfiguration
        val found = getObject(connection.serverURL, connection.id, "$apiPath/movie/lookup/tmdb?tmdbId=$tmdbId")
        if (found.optInt("id") > 0) throw IntegrationError.ItemAlreadyExists("${found.optString("title")} is already in Radarr.")
        val body = JSONObject()
            .put("title", found.optString("title")).put("tmdbId", tmdbId).put("year", found.optInt("year"))
            .put("titleSlug", found.optString("titleSlug")).put("images", found.optJSONArray("images") ?: JSONArray())
            .put("qualityProfileId", profile).put("rootFolderPath", root).put("monitored", true)
            .put("minimumAvailability", connection.defaultMinimumAvailability ?: "released")
            .put("addOptions", JSONObject().put("searchForMovie", connection.searchOnAdd ?: true))
        return movie(JSONObject(call(connection.serverURL, connection.id, "POST", "$apiPath/movie", body)))
    }

    suspend fun unmonitorMovie(radarrId: Int, connection: RadarrConnection) = unmonitorMovies(listOf(radarrId), connection)

    suspend fun unmonitorMovies(radarrIds: List<Int>, connection: RadarrConnection) {
        if (radarrIds.isEmpty()) return
        val body = JSONObject().put("movieIds", JSONArray(radarrIds)).put("monitored", false)
        call(connection.serverURL, connection.id, "PUT", "$apiPath/movie/editor", body)
    }

    /**
     * Marks the movie's last grab as failed, which blocklists that release, then searches for
     * another. False when Radarr does not hold [tmdbId].
     */
    suspend fun blocklistAndSearch(tmdbId: Int, connection: RadarrConnection): Boolean {
        val movie = fetchMovieStatus(tmdbId, connection) ?: return false
        getMovieHistory(movie.id, connection).filter { it.eventType == "grabbed" }.maxByOrNull { it.id }?.let {
            call(connection.serverURL, connection.id, "POST", "$apiPath/history/failed/${it.id}")
        }
        command(connection, JSONObject().put("name", "MoviesSearch").put("movieIds", JSONArray(listOf(movie.id))))
        return true
    }

    suspend fun fetchHistory(connection: RadarrConnection, since: Instant): List<RadarrHistoryRecord> =
        getArray(connection.serverURL, connection.id, "$apiPath/history/since?date=${encode(since.toString())}").map(::history)

    suspend fun getMovieHistory(radarrId: Int, connection: RadarrConnection): List<RadarrHistoryRecord> =
        getArray(connection.serverURL, connection.id, "$apiPath/history/movie?movieId=$radarrId").map(::history)

    /** The movie's history event for the release [filename] came from, or null when none is. */
    suspend fun findMovieInHistory(filename: String, movieId: Int, connection: RadarrConnection): RadarrHistoryMatch? {
        val key = releaseKey(filename)
        val records = getArray(connection.serverURL, connection.id, "$apiPath/history/movie?movieId=$movieId")
        val hit = records.firstOrNull { record -> recordNames(record).any { releaseKey(it) == key } } ?: return null
        val movie = getObject(connection.serverURL, connection.id, "$apiPath/movie/$movieId")
        return RadarrHistoryMatch(movie.optString("title"), movie.intOrNull("year")?.takeIf { it > 0 }, hit.stringOrNull("downloadId"))
    }

    suspend fun parseTitle(filename: String, connection: RadarrConnection): RadarrParseResult? {
        val parsed = getObject(connection.serverURL, connection.id, "$apiPath/parse?title=${encode(filename)}")
            .optJSONObject("parsedMovieInfo") ?: return null
        val title = parsed.stringOrNull("movieTitle") ?: parsed.optJSONArray("movieTitles")?.optString(0)?.ifEmpty { null }
        return RadarrParseResult(title, parsed.intOrNull("year")?.takeIf { it > 0 })
    }

    suspend fun fetchQueue(connection: RadarrConnection): List<RadarrQueueItem> =
        parseQueue(call(connection.serverURL, connection.id, "GET", "$apiPath/queue?page=1&pageSize=1000&includeMovie=true"))

    /** The ids of the movies with a download in the queue. */
    suspend fun getQueue(connection: RadarrConnection): List<Int> = fetchQueue(connection).mapNotNull { it.movieId }.distinct()

    /** Removes [item] from the queue, leaving the download in its client; false when Radarr no longer has it. */
    suspend fun deleteQueueItem(item: RadarrQueueItem, connection: RadarrConnection): Boolean =
        deleteQueueRow(connection.serverURL, connection.id, item.id)

    /** Adds the TRaSH custom formats Radarr lacks. */
    suspend fun ensureCustomFormats(connection: RadarrConnection) =
        TrashPush.ensureCustomFormats(this, connection.serverURL, connection.id, TrashPush.RADARR_FORMATS)

    /**
     * Creates or updates the TRaSH quality profile named by [file] ("hd-bluray-web",
     * "uhd-bluray-web"). Returns its id; null for a file this app does not know.
     */
    suspend fun applyTRaSHQualityProfile(connection: RadarrConnection, file: String, upgrades: Boolean = false): Int? =
        TrashPush.applyProfile(this, connection.serverURL, connection.id, TrashPush.RADARR_PROFILES[file] ?: return null, upgrades, emptyMap())

    suspend fun applyTRaSHQualitySizes(connection: RadarrConnection) =
        TrashPush.applySizes(this, connection.serverURL, connection.id, TrashPush.MOVIE_SIZES)

    private suspend fun command(connection: RadarrConnection, body: JSONObject) =
        call(connection.serverURL, connection.id, "POST", "$apiPath/command", body)

    private fun movie(o: JSONObject) = RadarrMovie(
        id = o.optInt("id"), tmdbId = o.optInt("tmdbId"), title = o.optString("title"),
        year = o.intOrNull("year")?.takeIf { it > 0 }, path = o.stringOrNull("path"),
        monitored = o.optBoolean("monitored"), hasFile = o.optBoolean("hasFile"),
    )

    private fun history(o: JSONObject) = RadarrHistoryRecord(
        o.optInt("id"), o.optInt("movieId"), o.optString("eventType"), o.stringOrNull("sourceTitle"), o.stringOrNull("downloadId"),
    )

    internal companion object {
        /** Radarr's queue answer: a page object with `records`, or (older servers) a bare list. */
        fun parseQueue(text: String): List<RadarrQueueItem> = queueRecords(text).map {
            RadarrQueueItem(
                id = it.optLong("id"),
                movieId = it.intOrNull("movieId"),
                title = it.stringOrNull("title"),
                movieTitle = it.optJSONObject("movie")?.stringOrNull("title"),
                downloadId = it.stringOrNull("downloadId"),
            )
        }
    }
}

/** The records of a queue answer, paged (`{"records": […]}`) or not. */
internal fun queueRecords(text: String): List<JSONObject> {
    val trimmed = text.trim()
    return if (trimmed.startsWith("[")) JSONArray(trimmed).objects()
    else JSONObject(trimmed).optJSONArray("records")?.objects().orEmpty()
}

/** Removes queue row [id] without removing the download from its client or blocklisting it. */
internal suspend fun MediaServerServiceBase.deleteQueueRow(serverURL: String, connectionId: String, id: Long): Boolean = try {
    call(serverURL, connectionId, "DELETE", "/api/v3/queue/$id?removeFromClient=false&blocklist=false")
    true
} catch (e: IntegrationError.Unknown) {
    false
}

/**
 * A release or file name reduced for comparison: no folders, no video extension, only letters
 * and digits, lower case. "Movie.2010.1080p.mkv" and "Movie 2010 1080p" compare equal.
 */
internal fun releaseKey(name: String): String =
    name.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("\\.(mkv|mp4|avi|m4v|ts|wmv|mov)$", RegexOption.IGNORE_CASE), "")
        .filter { it.isLetterOrDigit() }.lowercase()

/** The names a history record knows its release by: the source title and the file paths in its data. */
internal fun recordNames(record: JSONObject): List<String> =
    listOfNotNull(
        record.stringOrNull("sourceTitle"),
        record.optJSONObject("data")?.stringOrNull("droppedPath"),
        record.optJSONObject("data")?.stringOrNull("importedPath"),
    )

internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
