package ai.zallavel.core.media

import ai.zallavel.core.identity.KeyValueStore
import org.json.JSONObject

/** Who this device is within its household, as the media features need it. */
interface MediaHousehold {
    val userId: String
    val ownerUserId: String?
    val isHouseholdOwner: Boolean
    val clientId: String
}

/** Opens a URL in the user's browser or app; false when nothing could open it. */
fun interface UrlOpener {
    fun open(url: String): Boolean
}

/** Unmonitors the Sonarr episodes of a just-added series that the library already has. */
interface EpisodeUnmonitor {
    suspend fun unmonitorEpisodesAlreadyInLibrary(title: String?, year: Int?, tmdbId: Int, sonarrId: Int)
}

/** Best TMDB series id for a title and year, or null. */
interface TmdbSeriesMatcher {
    suspend fun bestSeriesMatchId(title: String?, year: Int?): Int?
}

/** The Radarr/Sonarr side of a list sync. */
interface ListSyncArr {
    fun radarrReady(): Boolean
    fun sonarrReady(): Boolean
    suspend fun fetchAllMovieTmdbIds(): Set<Int>
    suspend fun fetchAllSeriesTvdbIds(): Set<Int>
    suspend fun addMovie(tmdbId: Int)
    suspend fun detectAnime(tmdbId: Int): Boolean
    /** Adds the series and returns its Sonarr id. */
    suspend fun addSeries(tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?): Int
}

/** Titles the user removed from sync (never re-added), and where an added title came from. */
interface SyncDismissals {
    fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean
    fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String)
}

/**
 * Remembers titles a list sync failed to add, so each sync does not retry them. A failure holds a
 * title back for a day, doubling with each further failure up to a week; a success forgets it.
 */
class SyncAddFailureMemory(
    private val defaults: KeyValueStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** True while [key] (e.g. "movie:603") is held back by an earlier failure. */
    fun shouldSkip(key: String): Boolean {
        val entry = load().optJSONObject(key) ?: return false
        return now() < entry.getLong("at") + holdMs(entry.getInt("count"))
    }

    fun recordFailure(key: String) {
        val all = load()
        val count = (all.optJSONObject(key)?.optInt("count") ?: 0) + 1
        save(all.put(key, JSONObject().put("at", now()).put("count", count)))
    }

    fun recordSuccess(key: String) {
        val all = load()
        if (all.remove(key) != null) save(all)
    }

    private fun holdMs(count: Int): Long = minOf(DAY_MS shl (count - 1).coerceIn(0, 3), 7 * DAY_MS)

    private fun load() = defaults.getString(KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(all: JSONObject) { defaults.edit().putString(KEY, all.toString()).commit() }

    private companion object {
        const val KEY = "syncAddFailures"
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
