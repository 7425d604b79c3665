package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.server.DeviceStateServerClient
import ai.zallavel.core.server.WatchlistServerClient
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The server-side stores of the pipeline. The names keep the Mac app's: there they were CloudKit.

/** Whether the last server calls went through; the status engine reports into it. */
class CloudKitHealthMonitor {
    private val _isHealthy = MutableStateFlow(true)
    val isHealthy: StateFlow<Boolean> = _isHealthy.asStateFlow()

    @Volatile var lastError: String? = null
        private set

    fun recordSuccess() {
        lastError = null
        _isHealthy.value = true
    }

    fun recordFailure(error: Throwable) {
        lastError = error.message
        _isHealthy.value = false
    }
}

/** The TMDB ids the media library holds, split by kind. */
data class PlexLibraryTmdbIds(val movieIds: Set<Int>, val tvIds: Set<Int>)

/**
 * The household's watchlist on the server ([local] is its client), and the media library's TMDB
 * index that the watchlist's Plex checks keep in [defaults].
 */
class WatchlistCloudKitManager(
    private val local: WatchlistServerClient,
    private val household: PipelineHousehold,
    private val defaults: KeyValueStore,
    private val scope: CoroutineScope,
) {
    /** Every household member's items, newest first. */
    suspend fun fetchItems(): List<WatchlistItem> =
        local.fetchAll(household.householdUserIds).map(WatchlistItem::fromRecord)

    suspend fun save(item: WatchlistItem) {
        local.save(item.toRecord())
    }

    suspend fun delete(id: UUID) {
        local.delete(id.toString())
    }

    /** The library index as last stored; empty before the first Plex refresh or after an invalidation. */
    suspend fun fetchPlexLibraryTmdbIds(): PlexLibraryTmdbIds {
        val json = defaults.getString(PLEX_INDEX_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return PlexLibraryTmdbIds(emptySet(), emptySet())
        return PlexLibraryTmdbIds(json.ints("movies"), json.ints("tv"))
    }

    fun storePlexLibraryTmdbIds(ids: PlexLibraryTmdbIds) {
        val json = JSONObject().put("movies", JSONArray(ids.movieIds)).put("tv", JSONArray(ids.tvIds))
        defaults.edit().putString(PLEX_INDEX_KEY, json.toString()).commit()
    }

    /** Drops the stored library index (the media server changed). */
    fun invalidatePlexLibraryCache() {
        defaults.edit().remove(PLEX_INDEX_KEY).commit()
    }

    private fun JSONObject.ints(key: String): Set<Int> {
        val array = optJSONArray(key) ?: return emptySet()
        return (0 until array.length()).map { array.optInt(it) }.toSet()
    }

    private companion object {
        const val PLEX_INDEX_KEY = "plexLibraryTmdbIds"
    }
}

/**
 * This user's device state: sync dismissals, the lists titles were added from, members removed
 * for good, and the analytics choice. Kept in [defaults] and mirrored to the user's server row
 * ([deviceState]), which is read once when the user is first known.
 */
class DeviceStateCloudKitManager(
    private val deviceState: DeviceStateServerClient,
    private val defaults: KeyValueStore,
    private val household: PipelineHousehold,
    private val scope: CoroutineScope,
) {
    /** Where a title was added from ("mdblist", a list's name). */
    data class SourceAttribution(val source: String, val date: Double)

    private val pulled = AtomicBoolean(false)

    init {
        scope.launch { pullOnce() }
        scope.launch { household.changes.collect { pullOnce() } }
    }

    /** "tmdbId:mediaType" and "tvdb:id:mediaType" of titles removed from a list sync. */
    var dismissedSyncItemKeys: Set<String>
        get() = strings(DISMISSED_KEY)
        set(value) {
            defaults.edit().putString(DISMISSED_KEY, JSONArray(value.sorted()).toString()).commit()
            push(DISMISSED_KEY, JSONArray(value.sorted()))
        }

    fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) {
        dismissedSyncItemKeys = dismissedSyncItemKeys + keys(tmdbId, mediaType, tvdbId)
    }

    fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) {
        dismissedSyncItemKeys = dismissedSyncItemKeys - keys(tmdbId, mediaType, tvdbId).toSet()
    }

    /** Attributions not yet taken by the watchlist, by "tmdbId:mediaType". */
    var pendingSourceAttributions: Map<String, SourceAttribution>
        get() {
            val json = defaults.getString(ATTRIBUTIONS_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return emptyMap()
            return json.keySet().associateWith { key ->
                val entry = json.getJSONObject(key)
                SourceAttribution(entry.optString("source"), entry.optDouble("date", 0.0))
            }
        }
        set(value) {
            val json = JSONObject()
            value.forEach { (key, attribution) ->
                json.put(key, JSONObject().put("source", attribution.source).put("date", attribution.date))
            }
            defaults.edit().putString(ATTRIBUTIONS_KEY, json.toString()).commit()
            push(ATTRIBUTIONS_KEY, json)
        }

    fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String) {
        pendingSourceAttributions = pendingSourceAttributions +
            ("$tmdbId:$mediaType" to SourceAttribution(source, System.currentTimeMillis() / 1000.0))
    }

    /** Members the owner removed; they are not listed again from their old items. */
    var removedMemberIds: Set<String>
        get() = strings(REMOVED_MEMBERS_KEY)
        set(value) {
            defaults.edit().putString(REMOVED_MEMBERS_KEY, JSONArray(value.sorted()).toString()).commit()
            push(REMOVED_MEMBERS_KEY, JSONArray(value.sorted()))
        }

    /** The user's analytics choice as last synced; null when never set. */
    var analyticsEnabled: Boolean?
        get() = defaults.getString(ANALYTICS_KEY, null)?.toBooleanStrictOrNull()
        set(value) {
            defaults.edit().putString(ANALYTICS_KEY, value?.toString()).commit()
            push(ANALYTICS_KEY, value ?: JSONObject.NULL)
        }

    private fun keys(tmdbId: Int, mediaType: String, tvdbId: Int?): List<String> =
        listOfNotNull("$tmdbId:$mediaType", tvdbId?.let { "tvdb:$it:$mediaType" })

    private fun strings(key: String): Set<String> {
        val array = defaults.getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptySet()
        return (0 until array.length()).map { array.optString(it) }.toSet()
    }

    /** Sends one key of the device state to the server, in the background. */
    private fun push(key: String, value: Any) {
        val userId = household.userId.ifEmpty { return }
        scope.launch {
            runCatching { deviceState.saveUserDeviceState(userId, JSONObject().put(key, value)) }
                .onFailure { AppLogger.warning("[DeviceState] Saving $key failed: ${it.message}") }
        }
    }

    /** Merges the server's row into the local state, once per run, as soon as the user is known. */
    private suspend fun pullOnce() {
        val userId = household.userId.ifEmpty { return }
        if (!pulled.compareAndSet(false, true)) return
        val remote = try {
            deviceState.loadUserDeviceState(userId)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            pulled.set(false)
            AppLogger.warning("[DeviceState] Loading the device state failed: ${e.message}")
            return
        }
        val edit = defaults.edit()
        remote.optJSONArray(DISMISSED_KEY)?.let { array ->
            val merged = strings(DISMISSED_KEY) + (0 until array.length()).map { array.optString(it) }
            edit.putString(DISMISSED_KEY, JSONArray(merged.sorted()).toString())
        }
        remote.optJSONArray(REMOVED_MEMBERS_KEY)?.let { array ->
            val merged = strings(REMOVED_MEMBERS_KEY) + (0 until array.length()).map { array.optString(it) }
            edit.putString(REMOVED_MEMBERS_KEY, JSONArray(merged.sorted()).toString())
        }
        remote.optJSONObject(ATTRIBUTIONS_KEY)?.let { merged ->
            defaults.getString(ATTRIBUTIONS_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.let { localJson -> localJson.keySet().forEach { merged.put(it, localJson.get(it)) } }
            edit.putString(ATTRIBUTIONS_KEY, merged.toString())
        }
        if (remote.has(ANALYTICS_KEY) && !remote.isNull(ANALYTICS_KEY)) {
            edit.putString(ANALYTICS_KEY, remote.optBoolean(ANALYTICS_KEY).toString())
        }
        edit.commit()
    }

    private companion object {
        const val DISMISSED_KEY = "dismissedSyncItemKeys"
        const val ATTRIBUTIONS_KEY = "pendingSourceAttributions"
        const val REMOVED_MEMBERS_KEY = "removedMemberIds"
        const val ANALYTICS_KEY = "analyticsEnabled"
    }
}
