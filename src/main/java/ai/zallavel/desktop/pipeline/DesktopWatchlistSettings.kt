package ai.zallavel.desktop.pipeline

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.GenericFileCache
import ai.zallavel.core.pipeline.PipelineWatchlistSettings
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.isDemoFixture
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrConnections

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Desktop watchlist settings: owns the watchlist items, their on-disk cache and the
 * demo-mode watchlist overlay (the pre-demo snapshot of the real items, the demo
 * fixture ids, and the merge of demo-time mutations back onto the real set).
 */
class DesktopWatchlistSettings(
    private val settings: SettingsStore,
    private val connections: ArrConnections,
    dataDirectory: File,
    defaults: KeyValueStore,
    private val scope: CoroutineScope,
    private val deviceState: () -> DeviceStateCloudKitManager,
    private val cloudKit: () -> WatchlistCloudKitManager,
) : PipelineWatchlistSettings {
    // ── Watchlist items — durable on-disk cache ──

    /** Durable on-disk watchlist cache, stored as a JSON array of server-format records. */
    private val watchlistCache = GenericFileCache<List<WatchlistItem>>(
        cacheDir = dataDirectory,
        fileName = "watchlistItems.json",
        scope = scope,
        serialize = { items ->
            // Items are written in the WatchlistServerClient record format.
            JSONArray(items.map { WatchlistServerClient.itemJson(it.toRecord()) }).toString()
        },
        deserialize = { text ->
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                WatchlistServerClient.parseItem(arr.getJSONObject(i))?.let { WatchlistItem.fromRecord(it) }
            }
        },
    )

    /**
     * The flow holds an empty list until init loads the cache, and it stays empty when there is no
     * cache.
     */
    private val _watchlistItems = MutableStateFlow<List<WatchlistItem>>(emptyList())
    override val watchlistItemsFlow: StateFlow<List<WatchlistItem>> = _watchlistItems.asStateFlow()

    // ── Demo mode snapshot ──
    // While a demo overlay is active, [watchlistItems] holds the fixtures. The snapshot keeps
    // the real items, and [applyToRealWatchlist] replays user mutations onto it so the real
    // set survives the end of the overlay. Both are null / empty outside the overlay.
    private var preDemoWatchlistSnapshot: List<WatchlistItem>? = null
    private var demoWatchlistItemIDs: Set<UUID> = emptySet()
    // True only while [showDemoWatchlist] writes the fixtures; the setter then skips the
    // merge into the real snapshot.
    private var isWritingDemoOverlay = false
    private var isInitialized = false
    override var suppressCloudKitSync = false

    init {
        // The migration runs before the load so that items still held in the key-value store are
        // in the cache when it is read.
        watchlistCache.migrateFromUserDefaults("watchlistItems", defaults)
        loadWatchlistItems()
        isInitialized = true
    }

    /** The real watchlist: the pre-demo snapshot while a demo overlay is active, else the current items. */
    val realWatchlistItems: List<WatchlistItem> get() = preDemoWatchlistSnapshot ?: _watchlistItems.value

    override var watchlistItems: List<WatchlistItem>
        get() = _watchlistItems.value
        set(value) {
            val oldValue = _watchlistItems.value
            _watchlistItems.value = value
            // Before init finishes, only the flow is updated: no snapshot merge, cache write or
            // CloudKit sync.
            if (!isInitialized) return
            // Outside the overlay writer, replay the change onto the real snapshot (no-op without one).
            if (!isWritingDemoOverlay) applyToRealWatchlist(oldValue, value)
            saveWatchlistItems()
            if (!suppressCloudKitSync) {
                // Demo fixture ids are left out of the diff, so they are never synced.
                val demoIDs = demoWatchlistItemIDs
                // Mutations to real items during an overlay still reach CloudKit, while fixtures
                // are filtered out of both sides.
                syncWatchlistChanges(
                    old = oldValue.filter { it.id !in demoIDs },
                    new = value.filter { it.id !in demoIDs },
                )
            }
        }

    /** Loads the watchlist from the on-disk cache, dropping demo fixtures and rewriting
     *  the cache when any were dropped. */
    private fun loadWatchlistItems() {
        val cached = watchlistCache.load()
        if (cached == null) {
            _watchlistItems.value = emptyList()
            return
        }
        // Fixtures can be left in the cache by an earlier run. They are dropped here, and the file
        // is rewritten only when something was actually removed.
        val kept = cached.filter { !isDemoFixture(it.id) }
        if (kept.size != cached.size) watchlistCache.save(kept)
        _watchlistItems.value = kept
    }

    /** Writes the real watchlist to the on-disk cache. */
    private fun saveWatchlistItems() {
        // This writes realWatchlistItems, so during a demo overlay the cache keeps the pre-demo
        // snapshot with the user's edits replayed onto it, never the fixtures.
        watchlistCache.save(realWatchlistItems)
    }

    /** Awaits any pending watchlist-cache write. */
    suspend fun watchlistSaveFinished() {
        watchlistCache.waitForPendingSave()
    }

    /** Syncs the differences between two watchlist arrays to CloudKit.
     *  Saves new and modified items, deletes removed ones. */
    private fun syncWatchlistChanges(old: List<WatchlistItem>, new: List<WatchlistItem>) {
        val oldIds = old.map { it.id }.toSet()
        val newIds = new.map { it.id }.toSet()

        // New items to save
        val addedIds = newIds - oldIds
        // Modified items to save (same ID but different content)
        val commonIds = newIds.intersect(oldIds)

        val itemsToSave = mutableListOf<WatchlistItem>()

        // Add new items
        new.filter { it.id in addedIds }.forEach { itemsToSave.add(it) }

        // Find modified items (same ID but different content)
        // Use a Map for O(1) lookup instead of O(n) find() per item
        val oldById = old.associateBy { it.id }
        for (item in new) {
            if (item.id !in commonIds) continue
            val oldItem = oldById[item.id] ?: continue
            // A change is detected by WatchlistItem equality, so any field that takes part in
            // equals counts as a modification.
            if (oldItem != item) itemsToSave.add(item)
        }

        // Items to delete
        val idsToDelete = oldIds - newIds

        // Only sync if there are actual changes
        if (itemsToSave.isEmpty() && idsToDelete.isEmpty()) return

        // The sync runs in the background after the setter returns. Each save and delete is tried
        // on its own, and a failure is only logged, with no retry, while the remaining items carry
        // on.
        scope.launch {
            // The manager is resolved inside the coroutine, when the sync runs, not when the
            // change was made.
            val server = cloudKit()

            // Save new/modified items
            for (item in itemsToSave) {
                try {
                    server.save(item)
                    AppLogger.info("☁\uFE0F Synced to server: ${item.title}")
                } catch (e: Exception) {
                    AppLogger.error("☁\uFE0F Server sync failed for ${item.title}: ${e.message}")
                }
            }

            // Delete removed items
            for (id in idsToDelete) {
                try {
                    server.delete(id)
                    AppLogger.info("☁\uFE0F Deleted from server: $id")
                } catch (e: Exception) {
                    AppLogger.error("☁\uFE0F Server delete failed for $id: ${e.message}")
                }
            }
        }
    }

    /** Hub work is paused while Demo Mode is active. */
    override fun isHubWorkPausedForDemo(): Boolean = settings.isDemoMode

    // ── Watchlist overlay ────────────────────────────────────────────────

    /** Opens the watchlist demo overlay: snapshots the real set (only on the first call)
     *  and adds [ids] to the demo fixture ids. */
    override fun beginDemoWatchlistOverlay(ids: Iterable<UUID>) {
        // Only the first call snapshots, so a second overlay call keeps the real set instead of
        // capturing fixtures already on screen.
        if (preDemoWatchlistSnapshot == null) preDemoWatchlistSnapshot = _watchlistItems.value
        demoWatchlistItemIDs = demoWatchlistItemIDs + ids
    }

    /** Installs [demoItems] as the watchlist demo overlay, writing them without merging into
     *  the real snapshot and without CloudKit sync. */
    override fun showDemoWatchlist(demoItems: List<WatchlistItem>) {
        beginDemoWatchlistOverlay(demoItems.map { it.id })
        isWritingDemoOverlay = true
        suppressCloudKitSync = true
        // The finally block resets both flags even if the setter throws, so later writes merge
        // into the snapshot and sync to CloudKit again.
        try { watchlistItems = demoItems } finally {
            isWritingDemoOverlay = false
            suppressCloudKitSync = false
        }
    }

    /** Closes the watchlist demo overlay and returns the snapshotted real set (null when no
     *  snapshot was taken). */
    override fun endDemoWatchlistOverlay(): List<WatchlistItem>? {
        val real = preDemoWatchlistSnapshot
        // After this, realWatchlistItems falls back to the current items, and the setter no longer
        // merges anything.
        preDemoWatchlistSnapshot = null
        demoWatchlistItemIDs = emptySet()
        return real
    }

    /** Replays a [watchlistItems] mutation onto the pre-demo snapshot: removes the items that
     *  were dropped and upserts the new/changed ones, skipping demo fixture ids. Does nothing
     *  when there is no snapshot. */
    private fun applyToRealWatchlist(old: List<WatchlistItem>, new: List<WatchlistItem>) {
        val real = preDemoWatchlistSnapshot ?: return
        val realMut = real.toMutableList()
        val newReal = new.filter { it.id !in demoWatchlistItemIDs }
        // Remove non-demo items that were dropped.
        val oldReal = old.map { it.id }.toSet() - new.map { it.id }.toSet()
        // Fixture ids are skipped here so that taking down or replacing the overlay never deletes
        // real items from the snapshot.
        for (id in (oldReal - demoWatchlistItemIDs)) realMut.removeAll { it.id == id }
        // Upsert additions/edits of real items.
        for (item in newReal) {
            // Edited items keep their place in the snapshot and new ones go to the end. With
            // snapshot [A, B], old [A, B] and new [B', C], A is removed, B becomes B' and C is
            // appended, giving [B', C].
            val at = realMut.indexOfFirst { it.id == item.id }
            if (at >= 0) realMut[at] = item else realMut.add(item)
        }
        preDemoWatchlistSnapshot = realMut
    }

    // ── Integrations ──

    override val radarrConnection: RadarrConnection? get() = connections.radarrConnection
    override val sonarrConnection: SonarrConnection? get() = connections.sonarrConnection

    override val realRadarrConnection: RadarrConnection? get() = connections.realRadarr
    override val realSonarrConnection: SonarrConnection? get() = connections.realSonarr

    /**
     * The JSON is parsed again on every access, so a settings change shows up right away.
     */
    override val mdblistConnection: MDBListConnection?
        get() = MDBListConnection.fromJson(settings.mdblistConnectionJson)

    override var dismissedSyncItemKeys: Set<String>
        get() = deviceState().dismissedSyncItemKeys
        set(value) { deviceState().dismissedSyncItemKeys = value }

    override fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) {
        deviceState().dismissSyncItem(tmdbId, mediaType, tvdbId)
    }

    override fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) {
        deviceState().undismissSyncItem(tmdbId, mediaType, tvdbId)
    }

    /**
     * The key has the form "tmdbId:mediaType", for example 603 and "movie" give "603:movie".
     */
    override fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean =
        dismissedSyncItemKeys.contains("$tmdbId:$mediaType")

    /** Dismissal check keyed by tvdb id ("tvdb:{id}:{mediaType}"). */
    override fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean =
        dismissedSyncItemKeys.contains("tvdb:$tvdbId:$mediaType")

    /** Server-import variants; same dismissal checks as above. */
    override fun isSyncItemDismissedForServerImport(tmdbId: Int, mediaType: String): Boolean =
        isSyncItemDismissed(tmdbId, mediaType)

    override fun isSyncItemDismissedByTvdbForServerImport(tvdbId: Int, mediaType: String): Boolean =
        isSyncItemDismissedByTvdb(tvdbId, mediaType)

    /** Consumes (reads and removes) the pending source attribution for this title. */
    override fun consumeSourceAttribution(tmdbId: Int, mediaType: String): String? {
        val key = "$tmdbId:$mediaType"
        val map = deviceState().pendingSourceAttributions.toMutableMap()
        // When there is no pending entry, the stored map is left unwritten.
        val attribution = map.remove(key) ?: return null
        deviceState().pendingSourceAttributions = map
        return attribution.source
    }
}
