/*
 * Keeps a bounded, persisted list of pipeline events and forwards each one to a server client.
 * emitEvent builds an event from a watchlist item, then record puts it at the head of the list,
 * stores the whole list as a JSON array and queues it in an outbox. flush drains that outbox one
 * event at a time. A plain lock guards the list, the outbox and the store together, while a mutex
 * lets only one drain run at a time, whether record or the connectivity collector started it.
 * refreshFromServer merges remote events into the same list by id.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.server.PipelineEventRecord
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.settings.SettingsStore
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

/**
 * The pipeline's event log: each step of a title is recorded here (kept in [defaults], newest
 * first, the last [EVENT_LIMIT]), sent to the household's server log through [emitter], and, for a
 * title that became watchable or failed, told through [notifications]. Events recorded while
 * offline are sent once [networkMonitor] reports a connection again; demo mode sends nothing.
 */
@Suppress("LongParameterList")
class PipelineStatusEngine(
    private val defaults: KeyValueStore,
    private val emitter: PipelineEventServerClient,
    private val notifications: NotificationCenterService,
    private val household: PipelineHousehold,
    private val settings: SettingsStore,
    private val networkMonitor: NetworkMonitor,
    private val activeServer: ActiveMediaServerStore,
    private val cloudKitHealth: CloudKitHealthMonitor,
    @Suppress("unused") private val watchlistCloudKit: () -> WatchlistCloudKitManager,
    @Suppress("unused") private val deviceStateManager: () -> DeviceStateCloudKitManager,
    private val scope: CoroutineScope,
) {
    /**
     * Loaded at construction, so the flow holds the persisted log before any collector reads it.
     */
    private val _events = MutableStateFlow(load())
    val eventsFlow: StateFlow<List<PipelineEvent>> = _events.asStateFlow()

    /**
     * Guards _events, unsent and the store writes; it is held only for short work that does not
     * suspend, never across a network call.
     */
    private val lock = Any()
    private val unsent = ArrayDeque<PipelineEvent>()
    /**
     * A Mutex rather than the lock, because flush suspends on the network while holding it; a
     * second caller waits instead of sending the same head event twice.
     */
    private val sendLock = Mutex()

    init {
        // Each time connectivity turns true the queued events are drained; the filter drops the
        // false emissions.
        scope.launch { networkMonitor.isConnected.filter { it }.collect { flush() } }
    }

    /**
     * Records one step of [item]. A null [RenameSome] takes the item's own episode fields; a
     * [message] is the event's detail (an error's reason).
     */
    @Suppress("LongParameterList")
    suspend fun emitEvent(
        item: WatchlistItem,
        type: EventType,
        oldStatus: WatchlistStatus?,
        newStatus: WatchlistStatus?,
        message: String?,
        severity: Severity,
        episodeTag: RenameSome<String?>?,
        episodeTitle: RenameSome<String?>?,
        plexRatingKey: String?,
        tmdbEpisodeTag: RenameSome<String?>?,
    ) {
        // A non-null wrapper holding null clears the tag, while a null wrapper falls back to the
        // item's own value; the episode title and TMDB tag below follow the same rule.
        val tag = if (episodeTag != null) episodeTag.value else item.episodeTag
        val event = PipelineEvent(
            watchlistItemId = item.id,
            showId = item.tmdbId,
            type = type,
            newStatus = newStatus,
            title = headline(item.title, tag, type, newStatus),
            source = EventSource.macos,
            severity = severity,
            episodeTag = tag,
            episodeTitle = if (episodeTitle != null) episodeTitle.value else item.episodeTitle,
            tmdbEpisodeTag = if (tmdbEpisodeTag != null) tmdbEpisodeTag.value else item.tmdbEpisodeTag,
            plexRatingKey = plexRatingKey ?: item.plexRatingKey,
            message = message,
            addedByUserId = item.addedByUserId ?: household.userId.ifEmpty { null },
        )
        AppLogger.info("[Pipeline] ${event.title}: ${oldStatus?.name ?: "-"} → ${newStatus?.name ?: "-"}")
        // Events of demo fixture items are kept locally but never queued for sending.
        record(event, sends = !isDemoFixture(item.id))
        notify(event)
    }

    /** Adds [event] to the log and, unless [sends] is false or demo mode is on, to the server's. */
    suspend fun record(event: PipelineEvent, sends: Boolean = true) {
        synchronized(lock) {
            // Recording an id that is already present moves it to the front rather than
            // duplicating it; with 500 events held, a new one drops the oldest.
            val next = (listOf(event) + _events.value.filter { it.id != event.id }).take(EVENT_LIMIT)
            _events.value = next
            save(next)
            if (sends && !settings.isDemoMode) unsent.addLast(event)
        }
        // Sending happens outside the lock because flush suspends.
        if (networkMonitor.isConnected.value) flush()
    }

    /** Merges the household's events from the server into the log (the last [SERVER_WINDOW]). */
    suspend fun refreshFromServer() {
        // Seconds since the epoch, as a Double, for 30 days ago: now = 1_700_000_000_000 ms minus
        // 2_592_000_000 ms gives 1_697_408_000.0.
        val since = Instant.now().minus(SERVER_WINDOW).toEpochMilli() / 1000.0
        val remote = try {
            emitter.fetchRecent(household.householdUserIds, since, EVENT_LIMIT).map(PipelineEvent::fromRecord)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of being counted as a server
            // failure.
            if (e is CancellationException) throw e
            cloudKitHealth.recordFailure(e)
            return
        }
        cloudKitHealth.recordSuccess()
        synchronized(lock) {
            val known = _events.value.mapTo(HashSet()) { it.id }
            // Local copies win when ids clash; unlike record, the merged list is re-sorted by
            // timestamp, so remote events interleave with local ones.
            val merged = (_events.value + remote.filter { it.id !in known })
                .sortedByDescending { it.timestamp }.take(EVENT_LIMIT)
            _events.value = merged
            save(merged)
        }
    }

    /** Empties this device's log (the server keeps its own). */
    suspend fun clearAllEvents() {
        synchronized(lock) {
            // Emptying the queue as well means cleared events are not sent later.
            unsent.clear()
            _events.value = emptyList()
            save(emptyList())
        }
    }

    private suspend fun flush() = sendLock.withLock {
        while (true) {
            // The head is only peeked, not removed, so an event whose send fails stays first and
            // is retried on the next flush, which keeps delivery in order.
            val next = synchronized(lock) { unsent.firstOrNull() } ?: return@withLock
            try {
                emitter.save(next.toRecord(household.clientId))
                cloudKitHealth.recordSuccess()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                cloudKitHealth.recordFailure(e)
                AppLogger.warning("[Pipeline] Event not sent, kept for later: ${e.message}")
                // Stops at the first failure rather than skipping ahead, so later events stay
                // queued behind the failed one.
                return@withLock
            }
            // Removed only after a successful save.
            synchronized(lock) { unsent.removeFirstOrNull() }
        }
    }

    private fun notify(event: PipelineEvent) {
        if (settings.isDemoMode) return
        // Only the success and failure types notify; every other type returns here without
        // posting.
        val (title, wanted) = when (event.type) {
            EventType.availableInPlex -> "Ready to watch" to settings.notifyOnSuccess
            EventType.error, EventType.badRelease -> "Request problem" to settings.notifyOnFailure
            else -> return
        }
        if (!wanted) return
        val body = listOfNotNull(event.title, event.message).joinToString("\n")
        // The notification's identifier is derived from the event id, so each event gets its own.
        notifications.post("pipeline-${event.id}", title, body, "pipeline")
    }

    /** The line the Activity feed shows for an event. */
    private fun headline(title: String, episodeTag: String?, type: EventType, newStatus: WatchlistStatus?): String {
        // An empty tag is dropped: "Dune" with tag "" reads "Dune requested", and with tag
        // "S01E02" reads "Dune S01E02 requested".
        val name = listOfNotNull(title, episodeTag?.takeIf { it.isNotEmpty() }).joinToString(" ")
        return when (type) {
            EventType.requested, EventType.episodeRequested -> "$name requested"
            EventType.organized -> "$name added to the library"
            EventType.availableInPlex -> "$name is ready to watch in ${activeServer.current.displayName}"
            EventType.badRelease -> "$name had a bad release"
            EventType.removed -> "$name removed"
            EventType.error -> "$name hit a problem"
            EventType.statusChanged -> "$name: ${newStatus?.displayText ?: "updated"}"
        }
    }

    private fun load(): List<PipelineEvent> {
        // Missing or unparsable stored text yields an empty log rather than failing construction.
        val array = defaults.getString(STORE_KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            runCatching {
                val json = array.getJSONObject(i)
                // message and episode_title are stored beside the record's own fields; empty
                // strings turn back into null here, matching how save writes null as "".
                PipelineEvent.fromRecord(PipelineEventRecord.from(json)).copy(
                    message = json.optString("message").ifEmpty { null },
                    episodeTitle = json.optString("episode_title").ifEmpty { null },
                )
            }.getOrNull()
        }
    }

    private fun save(events: List<PipelineEvent>) {
        val array = JSONArray(events.map { event ->
            event.toRecord(household.clientId).toJson()
                .put("message", event.message ?: "").put("episode_title", event.episodeTitle ?: "")
        })
        // Runs under the caller's lock, so the stored list and the flow's value are written
        // together.
        defaults.edit().putString(STORE_KEY, array.toString()).commit()
    }

    companion object {
        /**
         * Caps both the local list and the number of events refreshFromServer fetches.
         */
        const val EVENT_LIMIT = 500
        private const val STORE_KEY = "pipelineEvents"
        private val SERVER_WINDOW: Duration = Duration.ofDays(30)
    }
}
