package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.tmdbKey
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.server.WatchProgressServerClient
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A value kept in one file of [cacheDir]. [save] writes in the background (the last save wins);
 * [waitForPendingSave] waits for the writes started so far.
 */
class GenericFileCache<T>(
    cacheDir: File,
    fileName: String,
    private val scope: CoroutineScope,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T,
) {
    private val file = File(cacheDir, fileName)
    private val writeLock = Mutex()
    @Volatile private var pending: Job? = null

    /** Moves a value [store] still holds under [key] into the file (when the file has none) and drops the key. */
    fun migrateFromUserDefaults(key: String, store: KeyValueStore) {
        val old = store.getString(key, null) ?: return
        if (!file.exists()) runCatching { write(serialize(deserialize(old))) }
            .onFailure { AppLogger.warning("[Cache] Migrating $key failed: ${it.message}") }
        store.edit().remove(key).commit()
    }

    /** The stored value; null when there is none or it can't be read. */
    fun load(): T? {
        if (!file.exists()) return null
        return runCatching { deserialize(file.readText()) }
            .onFailure { AppLogger.warning("[Cache] ${file.name} could not be read: ${it.message}") }
            .getOrNull()
    }

    fun save(value: T) {
        val text = serialize(value)
        pending = scope.launch { writeLock.withLock { write(text) } }
    }

    suspend fun waitForPendingSave() {
        pending?.join()
    }

    private fun write(text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}

/** Playback positions synced from the server; what Plex reports fully watched counts as done. */
class WatchProgressCache(
    private val defaults: KeyValueStore,
    private val serverServices: () -> WatchProgressServerClient,
    private val plexWatchedKeys: () -> Set<String>,
) {
    private val _records = MutableStateFlow(load())
    val recordsFlow: StateFlow<List<WatchProgressRecord>> = _records.asStateFlow()

    /** The movie-level record of [tmdbId]; null when none, or when Plex shows the title watched. */
    fun record(tmdbId: Int): WatchProgressRecord? =
        if (tmdbId.toString() in plexWatchedKeys()) null
        else _records.value.firstOrNull { it.tmdbId == tmdbId && it.seasonNumber == null }

    fun record(tmdbId: Int, season: Int, episode: Int): WatchProgressRecord? =
        _records.value.firstOrNull { it.tmdbId == tmdbId && it.seasonNumber == season && it.episodeNumber == episode }

    /** Reads every record from the server and keeps them for the next start. */
    suspend fun refresh() {
        val records = serverServices().fetchAll()
        _records.value = records
        defaults.edit().putString(STORE_KEY, JSONArray(records.map { it.toJson() }).toString()).commit()
    }

    private fun load(): List<WatchProgressRecord> {
        val array = defaults.getString(STORE_KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until array.length()).map { WatchProgressRecord.from(array.getJSONObject(it)) }
    }

    private companion object {
        const val STORE_KEY = "watchProgressRecords"
    }
}

/** Watched far enough to offer resuming: a minute in. */
val WatchProgressRecord.isAboveMinimum: Boolean get() = positionMs >= MIN_RESUME_POSITION_MS

/** Watched to the end, or near enough (the credits). */
val WatchProgressRecord.isComplete: Boolean get() = fraction >= COMPLETE_FRACTION

private const val MIN_RESUME_POSITION_MS = 60_000
private const val COMPLETE_FRACTION = 0.9

/** The titles whose detail pages were opened last, newest first. */
class RecentlyViewedService(private val defaults: KeyValueStore) {

    fun trackView(tmdbId: Int, title: String, mediaType: MediaType, posterPath: String?, year: Int?) {
        val key = tmdbKey(mediaType, tmdbId)
        val entry = JSONObject().put("key", key).put("tmdb_id", tmdbId).put("title", title)
            .put("media_type", mediaType.name).put("poster_path", posterPath ?: JSONObject.NULL)
            .put("year", year ?: JSONObject.NULL).put("viewed_at", Instant.now().toString())
        val old = defaults.getString(STORE_KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
        val kept = (0 until old.length()).map { old.getJSONObject(it) }.filter { it.optString("key") != key }
        val next = (listOf(entry) + kept).take(LIMIT)
        defaults.edit().putString(STORE_KEY, JSONArray(next).toString()).commit()
    }

    private companion object {
        const val STORE_KEY = "recentlyViewed"
        const val LIMIT = 20
    }
}

/** Tells this user, through [notifier], about titles other household members requested. */
class WatchlistNotificationHelper(
    private val notifier: Notifier,
    private val household: PipelineHousehold,
    private val isDemo: () -> Boolean,
) {
    /** One notification for [items] added by others (none of this user's own, none in demo mode). */
    fun notifyHouseholdRequests(items: List<WatchlistItem>) {
        if (isDemo()) return
        val others = items.filter { !it.addedByUserId.isNullOrEmpty() && it.addedByUserId != household.userId }
        if (others.isEmpty()) return
        val who = others.mapNotNull { household.knownName(it.addedByUserId) }.distinct()
        val title = if (who.size == 1) "${who[0]} requested" else "New household requests"
        val body = others.take(3).joinToString(", ") { it.title } + if (others.size > 3) " and ${others.size - 3} more" else ""
        notifier.post("household-requests-${others.first().id}", title, body, true, "householdRequests")
    }
}

/**
 * The pipeline's record of placed files, kept in [defaults]. Nothing in the app reads or writes it
 * yet: the polling loop is handed it for that.
 */
class PlacedFileLedger(@Suppress("unused") private val defaults: KeyValueStore)
