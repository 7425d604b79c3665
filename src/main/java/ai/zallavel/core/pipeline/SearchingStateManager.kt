package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.tmdbKey
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The titles a search was just asked for, so their badges read "Searching" until a release turns
 * up or [SEARCH_WINDOW] passes. Kept in [defaults] so a restart mid-search keeps the badge.
 */
class SearchingStateManager(
    private val defaults: KeyValueStore,
    scope: CoroutineScope,
    private val clock: () -> Instant = Instant::now,
) {
    private data class Entry(val key: String, val since: Instant)

    private val lock = Any()
    private var entries: Map<UUID, Entry> = load()

    private val _searchingItems = MutableStateFlow(snapshot())

    /** Item id → when its search started, for the items searched for now. */
    val searchingItemsFlow: StateFlow<Map<UUID, Instant>> = _searchingItems.asStateFlow()

    init {
        scope.launch {
            while (true) {
                delay(PRUNE_INTERVAL_MS)
                prune()
            }
        }
    }

    /** The searched item of each title, by [tmdbKey]. */
    val titleToItemId: Map<String, UUID>
        get() = synchronized(lock) { entries.entries.associate { (id, entry) -> entry.key to id } }

    fun markSearching(item: WatchlistItem) = update {
        (it - it.filterValues { entry -> entry.key == key(item.tmdbId, item.mediaType) }.keys) +
            (item.id to Entry(key(item.tmdbId, item.mediaType), clock()))
    }

    /** True while [itemId] is searched for and [status] still waits for a release. */
    fun shouldShowSearching(itemId: UUID, status: WatchlistStatus): Boolean =
        (status == WatchlistStatus.watchlist || status == WatchlistStatus.requested) && isLive(itemId)

    fun isSearching(tmdbId: Int, mediaType: MediaType): Boolean =
        titleToItemId[key(tmdbId, mediaType)]?.let(::isLive) ?: false

    fun clearSearching(itemId: UUID) = update { it - itemId }

    fun clearSearching(tmdbId: Int, mediaType: MediaType) = update { current ->
        current.filterValues { it.key != key(tmdbId, mediaType) }
    }

    private fun isLive(itemId: UUID): Boolean {
        val since = synchronized(lock) { entries[itemId]?.since } ?: return false
        return Duration.between(since, clock()) < SEARCH_WINDOW
    }

    private fun prune() = update { current -> current.filterValues { Duration.between(it.since, clock()) < SEARCH_WINDOW } }

    private fun key(tmdbId: Int, mediaType: MediaType) = tmdbKey(mediaType, tmdbId)

    private fun update(change: (Map<UUID, Entry>) -> Map<UUID, Entry>) {
        synchronized(lock) {
            val next = change(entries)
            if (next == entries) return
            entries = next
            val json = JSONObject()
            next.forEach { (id, entry) -> json.put(id.toString(), JSONObject().put("key", entry.key).put("since", entry.since.toString())) }
            defaults.edit().putString(STORE_KEY, json.toString()).commit()
            _searchingItems.value = snapshot()
        }
    }

    private fun snapshot(): Map<UUID, Instant> = entries.mapValues { it.value.since }

    private fun load(): Map<UUID, Entry> {
        val json = defaults.getString(STORE_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return json.keySet().mapNotNull { id ->
            runCatching {
                val entry = json.getJSONObject(id)
                UUID.fromString(id) to Entry(entry.getString("key"), Instant.parse(entry.getString("since")))
            }.getOrNull()
        }.toMap()
    }

    companion object {
        /** How long a search shows as running when nothing comes of it. */
        val SEARCH_WINDOW: Duration = Duration.ofMinutes(30)
        private const val PRUNE_INTERVAL_MS = 60_000L
        private const val STORE_KEY = "searchingItems"
    }
}
