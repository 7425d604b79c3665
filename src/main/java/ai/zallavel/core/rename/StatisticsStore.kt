/*
 * Keeps the renamer's running counters and recent rename history as two JSON strings in the
 * key-value store, and reloads them when constructed. Every change runs under one lock: it updates
 * the in-memory copies, writes both keys back through save, and then pushes the new values into
 * the two StateFlows. The demo flag changes only what the flows show. The user's counters and
 * history, and the stored JSON, stay as they are while demo data is on, and they keep growing if
 * renames are recorded meanwhile.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.identity.KeyValueStore
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** One applied rename, as the Statistics pane's history lists it. [mediaType] is the type's name. */
data class LocalRenameHistoryEntry(
    val id: UUID,
    val date: Instant,
    val originalFileName: String,
    val renamedFileName: String,
    val mediaType: String,
)

/**
 * The renamer's all-time counters and its rename history (newest first, the last
 * [HISTORY_LIMIT] kept), persisted in [store]. While demo data is shown, [statistics] and
 * [renameHistory] show it and [realStatistics] keeps the user's own.
 */
class StatisticsStore(private val store: KeyValueStore, private val clock: () -> Instant = Instant::now) {

    /**
     * Holds the counters and their derived figures, using the demo numbers as an example.
     * estimatedTimeSavedHours is 1284 × 3 / 60.0 = 64.2 hours. accuracy is 1259 × 100.0 / 1284 ≈
     * 98.05 percent.
     */
    data class Statistics(
        val totalFilesRenamed: Int = 0,
        val totalSuccessfulMatches: Int = 0,
        val totalMoviesRenamed: Int = 0,
        val totalSeriesEpisodesRenamed: Int = 0,
        val totalAnimeEpisodesRenamed: Int = 0,
        /** Episodes renamed per series title. */
        val seriesCounts: Map<String, Int> = emptyMap(),
        val firstRenameDate: Instant? = null,
    ) {
        /** At [MINUTES_SAVED_PER_FILE] minutes a file. */
        val estimatedTimeSavedHours: Double get() = totalFilesRenamed * MINUTES_SAVED_PER_FILE / 60.0

        /** Percent of renamed files matched without the user's help; 0 before the first. */
        val accuracy: Double
            get() = if (totalFilesRenamed == 0) 0.0 else totalSuccessfulMatches * 100.0 / totalFilesRenamed

        /**
         * maxByOrNull returns null for an empty map, so the name is then null and the count 0. On
         * a tie, the first entry in the map's iteration order wins.
         */
        private val largest: Map.Entry<String, Int>? get() = seriesCounts.maxByOrNull { it.value }
        val largestSeriesName: String? get() = largest?.key
        val largestSeriesCount: Int get() = largest?.value ?: 0
    }

    /**
     * Built only by retentionReport.
     */
    data class RetentionReport(val daysSinceFirstRename: Int, val totalRenames: Int)

    /**
     * Guards real, realHistory and demo. Every public mutator takes it, and save and publish are
     * only ever called while it is held.
     */
    private val lock = Any()
    /**
     * The stored values must be read before the flows below are created, because those flows start
     * from these fields and property initializers run in declaration order.
     */
    private var real: Statistics = readStatistics()
    private var realHistory: List<LocalRenameHistoryEntry> = readHistory()
    /**
     * Never persisted, so a new instance always starts by showing the user's own data.
     */
    private var demo = false

    private val _statistics = MutableStateFlow(real)
    val statistics: StateFlow<Statistics> = _statistics.asStateFlow()

    private val _renameHistory = MutableStateFlow(realHistory)
    val renameHistory: StateFlow<List<LocalRenameHistoryEntry>> = _renameHistory.asStateFlow()

    /** The user's own statistics, also while demo data is shown. */
    val realStatistics: Statistics get() = synchronized(lock) { real }

    /**
     * Counts one applied rename. [matchedAutomatically] is false when the user picked the match;
     * [seriesTitle] names the series of an episode.
     */
    fun recordRename(original: String, renamed: String, mediaType: MediaType, seriesTitle: String?, matchedAutomatically: Boolean) {
        synchronized(lock) {
            // One timestamp serves both the first-rename date and the new history entry.
            val now = clock()
            real = real.copy(
                totalFilesRenamed = real.totalFilesRenamed + 1,
                totalSuccessfulMatches = real.totalSuccessfulMatches + if (matchedAutomatically) 1 else 0,
                totalMoviesRenamed = real.totalMoviesRenamed + if (mediaType == MediaType.movie) 1 else 0,
                totalSeriesEpisodesRenamed = real.totalSeriesEpisodesRenamed + if (mediaType == MediaType.series) 1 else 0,
                totalAnimeEpisodesRenamed = real.totalAnimeEpisodesRenamed + if (mediaType == MediaType.anime) 1 else 0,
                seriesCounts = if (mediaType != MediaType.movie && seriesTitle != null) {
                    // Movies are never counted per series, even when a title is given. For
                    // example, an anime rename with title "Naruto" when the count is 4 gives 5,
                    // and a title not yet present starts at 1.
                    real.seriesCounts + (seriesTitle to (real.seriesCounts[seriesTitle] ?: 0) + 1)
                } else real.seriesCounts,
                firstRenameDate = real.firstRenameDate ?: now,
            )
            // The new entry goes in front; take then drops the oldest entry once the list would
            // exceed 500.
            realHistory = (listOf(LocalRenameHistoryEntry(UUID.randomUUID(), now, original, renamed, mediaType.name)) + realHistory)
                .take(HISTORY_LIMIT)
            // Saving inside the lock keeps the stored JSON, the fields and the flows consistent
            // with one another.
            save()
        }
    }

    /**
     * Leaves the counters and firstRenameDate untouched.
     */
    fun clearRenameHistory() = synchronized(lock) {
        realHistory = emptyList()
        save()
    }

    /** Counters back to zero; the history stays. */
    fun resetStatisticsOnly() = synchronized(lock) {
        // Resetting clears firstRenameDate, so the next rename sets a fresh first date and
        // retentionReport counts from there.
        real = Statistics()
        save()
    }

    /** Counters and history both cleared. */
    fun reset() = synchronized(lock) {
        real = Statistics()
        realHistory = emptyList()
        save()
    }

    /**
     * Nothing is written to the store; only the flows switch. The demo figures are rebuilt from
     * the clock on each publish.
     */
    fun injectDemoData() = synchronized(lock) {
        demo = true
        publish()
    }

    /**
     * The flows go back to the real data, including any renames recorded while demo data was
     * shown.
     */
    fun clearDemoData() = synchronized(lock) {
        demo = false
        publish()
    }

    /** Whole days since the first rename (0 before any) and the all-time count. */
    fun retentionReport(): RetentionReport = synchronized(lock) {
        // toDays truncates, so a first rename 90 days and 5 hours ago gives 90. A first date later
        // than the clock gives a negative number, which is raised to 0.
        val days = real.firstRenameDate?.let { Duration.between(it, clock()).toDays().toInt().coerceAtLeast(0) } ?: 0
        RetentionReport(days, real.totalFilesRenamed)
    }

    /**
     * Writes both keys in one edit whichever of them changed, then republishes.
     */
    private fun save() {
        store.edit()
            .putString(STATISTICS_KEY, statisticsJson(real).toString())
            .putString(HISTORY_KEY, JSONArray(realHistory.map(::entryJson)).toString())
            .commit()
        publish()
    }

    /**
     * Chooses between the demo and real data separately for each flow, using the current flag.
     */
    private fun publish() {
        _statistics.value = if (demo) demoStatistics() else real
        _renameHistory.value = if (demo) demoHistory() else realHistory
    }

    /**
     * A missing key or unparsable JSON gives empty Statistics. Missing counters read as 0.
     * firstRenameDate is stored in epoch milliseconds, and an absent or non-positive value becomes
     * null.
     */
    private fun readStatistics(): Statistics = runCatching {
        val json = JSONObject(store.getString(STATISTICS_KEY, null) ?: return Statistics())
        val series = json.optJSONObject("seriesCounts")
        Statistics(
            totalFilesRenamed = json.optInt("totalFilesRenamed"),
            totalSuccessfulMatches = json.optInt("totalSuccessfulMatches"),
            totalMoviesRenamed = json.optInt("totalMoviesRenamed"),
            totalSeriesEpisodesRenamed = json.optInt("totalSeriesEpisodesRenamed"),
            totalAnimeEpisodesRenamed = json.optInt("totalAnimeEpisodesRenamed"),
            seriesCounts = series?.keySet()?.associateWith { series.optInt(it) }.orEmpty(),
            firstRenameDate = json.optLong("firstRenameDate", 0).takeIf { it > 0 }?.let(Instant::ofEpochMilli),
        )
    }.getOrDefault(Statistics())

    /**
     * putOpt skips a null value, so there is no firstRenameDate key before the first rename, which
     * readStatistics then reads as null.
     */
    private fun statisticsJson(s: Statistics) = JSONObject()
        .put("totalFilesRenamed", s.totalFilesRenamed)
        .put("totalSuccessfulMatches", s.totalSuccessfulMatches)
        .put("totalMoviesRenamed", s.totalMoviesRenamed)
        .put("totalSeriesEpisodesRenamed", s.totalSeriesEpisodesRenamed)
        .put("totalAnimeEpisodesRenamed", s.totalAnimeEpisodesRenamed)
        .put("seriesCounts", JSONObject(s.seriesCounts))
        .putOpt("firstRenameDate", s.firstRenameDate?.toEpochMilli())

    /**
     * Any entry with a missing field or an invalid UUID makes runCatching fail, and the whole
     * history then reads as empty.
     */
    private fun readHistory(): List<LocalRenameHistoryEntry> = runCatching {
        val array = JSONArray(store.getString(HISTORY_KEY, null) ?: return emptyList())
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // The date is in epoch milliseconds and the field names match entryJson.
            LocalRenameHistoryEntry(
                UUID.fromString(o.getString("id")), Instant.ofEpochMilli(o.getLong("date")),
                o.getString("originalFileName"), o.getString("renamedFileName"), o.getString("mediaType"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * The keys here must stay in step with readHistory.
     */
    private fun entryJson(e: LocalRenameHistoryEntry) = JSONObject()
        .put("id", e.id.toString()).put("date", e.date.toEpochMilli())
        .put("originalFileName", e.originalFileName).put("renamedFileName", e.renamedFileName)
        .put("mediaType", e.mediaType)

    /** The figures demo mode shows in place of the user's own. */
    private fun demoStatistics() = Statistics(
        totalFilesRenamed = 1_284, totalSuccessfulMatches = 1_259, totalMoviesRenamed = 312,
        totalSeriesEpisodesRenamed = 801, totalAnimeEpisodesRenamed = 171,
        seriesCounts = mapOf("Breaking Bad" to 62, "Naruto" to 48), firstRenameDate = clock().minus(Duration.ofDays(90)),
    )

    /**
     * The ids come from nameUUIDFromBytes on the original name, so they stay the same across
     * publishes. The timestamps run 0, 26 and 52 hours before now.
     */
    private fun demoHistory(): List<LocalRenameHistoryEntry> {
        val now = clock()
        return listOf(
            Triple("Breaking.Bad.S01E01.1080p.WEB-DL.DDP5.1.x265-NTb.mkv", "Breaking Bad - S01E01 - Pilot.mkv", MediaType.series),
            Triple("Back.to.the.Future.1985.2160p.BluRay.Remux-FraMeSToR.mkv", "Back to the Future (1985).mkv", MediaType.movie),
            Triple("[SubsPlease] Naruto - 001 (1080p).mkv", "Naruto - S01E01 - Enter - Naruto Uzumaki!.mkv", MediaType.anime),
        ).mapIndexed { i, (from, to, type) ->
            LocalRenameHistoryEntry(UUID.nameUUIDFromBytes(from.toByteArray()), now.minus(Duration.ofHours(i * 26L)), from, to, type.name)
        }
    }

    /**
     * The two keys name data already saved in the store, so changing them leaves earlier
     * statistics and history unread.
     */
    companion object {
        const val HISTORY_LIMIT = 500
        const val MINUTES_SAVED_PER_FILE = 3
        private const val STATISTICS_KEY = "renameStatistics"
        private const val HISTORY_KEY = "renameHistory"
    }
}
