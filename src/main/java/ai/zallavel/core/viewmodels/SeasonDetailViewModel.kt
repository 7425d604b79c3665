package ai.zallavel.core.viewmodels

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.core.tmdb.CalendarDay
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBEpisode
import ai.zallavel.core.tmdb.TMDBText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One season of a series: its episodes from TMDB and, per episode ("S01E05" tags), whether it is in
 * Plex, on its way, removed, watched or being searched for. Plex presence comes from the series'
 * Plex episode index when Plex can give one (then it alone decides), else from the household's
 * pipeline events and the kept index. Searches the page starts are remembered in [keyValueStore]
 * for an hour.
 *
 * @param scope the page's scope; the loads run in the caller's coroutine.
 * @param watchlistItemId the watchlist item the page was opened from; its events are read, else the series'.
 * @param isSignedIn false skips the household's pipeline events.
 */
class SeasonDetailViewModel(
    val seriesId: Int,
    val seriesTitle: String,
    val seasonNumber: Int,
    val seasonName: String?,
    val posterPath: String?,
    private val watchlistItemId: String?,
    val sonarrId: Int?,
    private val tmdb: TMDBClientProtocol,
    scope: CoroutineScope,
    private val keyValueStore: KeyValueStore,
    private val pipelineEvents: SeasonPipelineEventSource,
    private val episodeIndexStore: PlexEpisodeIndexStore,
    private val episodeIndexFetcher: PlexEpisodeIndexFetcher,
    private val plexLibraryIds: PlexLibraryTvIds,
    private val isSignedIn: () -> Boolean,
    private val now: () -> Instant = Instant::now,
) {
    private val _episodes = MutableStateFlow<List<TMDBEpisode>>(emptyList())
    private val _isLoading = MutableStateFlow(true)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _plexEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _removedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _inFlightEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _everOrganizedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _searchingEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _watchedEpisodeTags = MutableStateFlow<Set<String>>(emptySet())
    private val _plexEpisodeRatingKeys = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _pipelineEventsLoaded = MutableStateFlow(false)
    private val _showLevelInPlex = MutableStateFlow(false)
    private val _hasAuthoritativeEpisodeList = MutableStateFlow(false)
    private val _plexResolutionAttempted = MutableStateFlow(false)

    val episodes: StateFlow<List<TMDBEpisode>> = _episodes
    val isLoading: StateFlow<Boolean> = _isLoading
    val errorMessage: StateFlow<String?> = _errorMessage
    /** Episodes in Plex. */
    val plexEpisodeTags: StateFlow<Set<String>> = _plexEpisodeTags
    /** Episodes whose last word is that they left the library. */
    val removedEpisodeTags: StateFlow<Set<String>> = _removedEpisodeTags
    /** Episodes requested or downloading, not yet in the library. */
    val inFlightEpisodeTags: StateFlow<Set<String>> = _inFlightEpisodeTags
    val everOrganizedEpisodeTags: StateFlow<Set<String>> = _everOrganizedEpisodeTags
    val searchingEpisodeTags: StateFlow<Set<String>> = _searchingEpisodeTags
    val watchedEpisodeTags: StateFlow<Set<String>> = _watchedEpisodeTags
    /** Episode tag → Plex rating key, for opening an episode in Plex. */
    val plexEpisodeRatingKeys: StateFlow<Map<String, String>> = _plexEpisodeRatingKeys
    val pipelineEventsLoaded: StateFlow<Boolean> = _pipelineEventsLoaded
    /** The series is in the Plex library. */
    val showLevelInPlex: StateFlow<Boolean> = _showLevelInPlex
    /** The episode index came fresh from Plex, so it alone says which episodes Plex has. */
    val hasAuthoritativeEpisodeList: StateFlow<Boolean> = _hasAuthoritativeEpisodeList
    val plexResolutionAttempted: StateFlow<Boolean> = _plexResolutionAttempted

    private val searchingKey = "SeasonSearching.$seriesId"

    fun episodeTag(episodeNumber: Int): String = tag(seasonNumber, episodeNumber)

    fun episodeHasAired(episode: TMDBEpisode): Boolean =
        CalendarDay.utcDate(episode.airDate)?.let { !it.isAfter(now()) } ?: false

    fun isSearching(episodeTag: String): Boolean = episodeTag in _searchingEpisodeTags.value

    fun isEpisodeInPlex(episodeTag: String, hasAired: Boolean): Boolean = when {
        _hasAuthoritativeEpisodeList.value -> episodeTag in _plexEpisodeTags.value
        episodeTag in _removedEpisodeTags.value -> false
        episodeTag in _plexEpisodeTags.value -> true
        _pipelineEventsLoaded.value -> false
        // Nothing is known per episode: an aired episode of a series in the library counts.
        else -> _showLevelInPlex.value && hasAired
    }

    /** "Apr 1, 2011"; null when [airDate] isn't a date. */
    fun formatAirDate(airDate: String): String? =
        runCatching { AIR_DATE.format(LocalDate.parse(airDate.trim())) }.getOrNull()

    fun formatRuntime(minutes: Int): String = TMDBText.runtimeString(minutes)

    suspend fun loadEpisodes() {
        _isLoading.value = true
        _errorMessage.value = null
        try {
            _episodes.value = tmdb.seasonEpisodes(seriesId, seasonNumber).sortedBy { it.episodeNumber ?: 0 }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Season detail: $seriesTitle season $seasonNumber didn't load: ${e.message}")
            _errorMessage.value = LoadFailureAdvice.message(e)
        } finally {
            _isLoading.value = false
        }
    }

    /** Reads the pipeline events, the library and the Plex episode index, and sets the per-episode state. */
    suspend fun loadPlexEpisodeTags() {
        val events = if (isSignedIn()) quietly("pipeline events") {
            watchlistItemId?.let { pipelineEvents.fetchForWatchlistItem(it) } ?: pipelineEvents.fetchByTmdbId(seriesId)
        } else null
        val latest = HashMap<String, SeasonPipelineEvent>()
        val organized = HashSet<String>()
        val eventKeys = HashMap<String, String>()
        val watched = HashSet<String>()
        events.orEmpty().sortedBy { it.at }.forEach { event ->
            val tag = seasonTag(event.tmdbEpisodeTag ?: event.episodeTag) ?: return@forEach
            if (event.phase != SeasonEventPhase.OTHER) latest[tag] = event
            if (event.phase == SeasonEventPhase.ORGANIZED) organized += tag
            event.plexRatingKey?.let { eventKeys[tag] = it }
            if ((event.viewCount ?: 0) > 0) watched += tag
        }
        fun lastIn(phase: SeasonEventPhase) = latest.filterValues { it.phase == phase }.keys
        if (events != null) {
            _removedEpisodeTags.value = lastIn(SeasonEventPhase.UNAVAILABLE)
            _inFlightEpisodeTags.value = lastIn(SeasonEventPhase.IN_FLIGHT)
            _everOrganizedEpisodeTags.value = organized
            _watchedEpisodeTags.value = watched
            _pipelineEventsLoaded.value = true
        }

        val inLibrary = quietly("library") { seriesId in plexLibraryIds.tvTmdbIds() }
        if (inLibrary != null) _showLevelInPlex.value = inLibrary
        val fetched = if (inLibrary == false) emptyMap() else quietly("episode index") {
            episodeIndexFetcher.fetchEpisodeIndex(seriesId, seriesTitle, eventKeys.values.toList())
        }.orEmpty()
        val index = when {
            fetched.isNotEmpty() -> fetched.also { episodeIndexStore.store(it, seriesId) }
            inLibrary == false -> emptyMap<String, String>().also { episodeIndexStore.remove(seriesId) }
            else -> episodeIndexStore.ratingKeys(seriesId).orEmpty()
        }.mapNotNull { (tag, key) -> seasonTag(tag)?.let { it to key } }.toMap()
        val authoritative = fetched.isNotEmpty()
        _hasAuthoritativeEpisodeList.value = authoritative
        _plexEpisodeRatingKeys.value = eventKeys + index
        _plexEpisodeTags.value = if (authoritative) index.keys else lastIn(SeasonEventPhase.ORGANIZED) + index.keys
        _plexResolutionAttempted.value = true
    }

    /** Reads the searches still running, dropping those that timed out or whose episode moved on. */
    fun loadSearchingState() {
        val since = now().minus(SEARCHING_FOR)
        val settled = _plexEpisodeTags.value + _inFlightEpisodeTags.value
        val marks = readMarks().filter { (tag, at) -> at.isAfter(since) && tag !in settled }
        writeMarks(marks)
        _searchingEpisodeTags.value = marks.keys
    }

    /** Remembers that a search for [episodeTag] started now. */
    fun markSearching(episodeTag: String) {
        val marks = readMarks() + (episodeTag to now())
        writeMarks(marks)
        _searchingEpisodeTags.value = marks.keys
    }

    private fun readMarks(): Map<String, Instant> =
        keyValueStore.getStringSet(searchingKey, null).orEmpty().mapNotNull { mark ->
            val tag = mark.substringBefore('@')
            mark.substringAfter('@', "").toLongOrNull()?.let { tag to Instant.ofEpochMilli(it) }
        }.toMap()

    private fun writeMarks(marks: Map<String, Instant>) {
        val values = marks.map { (tag, at) -> "$tag@${at.toEpochMilli()}" }.toSet()
        keyValueStore.edit().putStringSet(searchingKey, values.takeIf { it.isNotEmpty() }).commit()
    }

    /** [text]'s tag when it names an episode of this season; null otherwise. */
    private fun seasonTag(text: String?): String? {
        val match = TAG.matchEntire(text?.trim() ?: return null) ?: return null
        val season = match.groupValues[1].toInt()
        return if (season == seasonNumber) tag(season, match.groupValues[2].toInt()) else null
    }

    private suspend fun <T> quietly(what: String, block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.info("Season detail: $seriesTitle: $what unavailable: ${e.message}")
        null
    }

    private companion object {
        val TAG = Regex("S(\\d+)E(\\d+)", RegexOption.IGNORE_CASE)
        val SEARCHING_FOR: Duration = Duration.ofHours(1)
        val AIR_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

        fun tag(season: Int, episode: Int) = "S%02dE%02d".format(Locale.US, season, episode)
    }
}
