package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.DiscoverSearchOrchestrator
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBContentCache
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBPersonResult
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.TMDBTrendingResult

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Service that handles searching and content discovery. */
class DiscoverSearchService(
    val tmdbClient: TMDBClientProtocol,
    private val contentCache: TMDBContentCache,
) {
    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    private val _results            = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    private val _personResults      = MutableStateFlow<List<TMDBPersonResult>>(emptyList())

    private val _trendingToday      = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    private val _trendingWeek       = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    private val _popularStreaming   = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    private val _popularOnTV        = MutableStateFlow<List<TMDBSearchResult>>(emptyList())
    private val _popularInTheaters  = MutableStateFlow<List<TMDBSearchResult>>(emptyList())

    private val _isLoading = MutableStateFlow(false)
    private val _error     = MutableStateFlow<String?>(null)

    /** Set when the displayed titles answer a different query than the one
     *  that was typed; null otherwise. */
    private val _answeredQuery = MutableStateFlow<String?>(null)
    private val _trendingFailure = MutableStateFlow<Throwable?>(null)
    private val _popularFailures =
        MutableStateFlow<Map<PopularCategory, Throwable>>(emptyMap())

    var results:            List<TMDBSearchResult>  get() = _results.value
        set(v) { _results.value = v }
    val resultsFlow: StateFlow<List<TMDBSearchResult>> = _results
    var personResults:      List<TMDBPersonResult>  get() = _personResults.value
        set(v) { _personResults.value = v }
    val personResultsFlow: StateFlow<List<TMDBPersonResult>> = _personResults
    var trendingToday:      List<TMDBSearchResult>  get() = _trendingToday.value
        set(v) { _trendingToday.value = v }
    val trendingTodayFlow: StateFlow<List<TMDBSearchResult>> = _trendingToday
    var trendingWeek:       List<TMDBSearchResult>  get() = _trendingWeek.value
        set(v) { _trendingWeek.value = v }
    val trendingWeekFlow: StateFlow<List<TMDBSearchResult>> = _trendingWeek
    var popularStreaming:   List<TMDBSearchResult>  get() = _popularStreaming.value
        set(v) { _popularStreaming.value = v }
    val popularStreamingFlow: StateFlow<List<TMDBSearchResult>> = _popularStreaming
    var popularOnTV:        List<TMDBSearchResult>  get() = _popularOnTV.value
        set(v) { _popularOnTV.value = v }
    val popularOnTVFlow: StateFlow<List<TMDBSearchResult>> = _popularOnTV
    var popularInTheaters:  List<TMDBSearchResult>  get() = _popularInTheaters.value
        set(v) { _popularInTheaters.value = v }
    val popularInTheatersFlow: StateFlow<List<TMDBSearchResult>> = _popularInTheaters
    var isLoading:          Boolean get() = _isLoading.value
        set(v) { _isLoading.value = v }
    val isLoadingFlow: StateFlow<Boolean> = _isLoading
    var error:              String? get() = _error.value
        set(v) { _error.value = v }
    val errorFlow: StateFlow<String?> = _error
    var answeredQuery: String? get() = _answeredQuery.value
        set(v) { _answeredQuery.value = v }
    val answeredQueryFlow: StateFlow<String?> = _answeredQuery
    /** Trending category failures are separate from true-empty trending payloads. */
    var trendingFailure: Throwable? get() = _trendingFailure.value
        set(v) { _trendingFailure.value = v }
    val trendingFailureFlow: StateFlow<Throwable?> = _trendingFailure

    /** Failures of the popular rows, kept per category. */
    var popularFailures: Map<PopularCategory, Throwable> get() = _popularFailures.value
        set(v) { _popularFailures.value = v }
    val popularFailuresFlow: StateFlow<Map<PopularCategory, Throwable>> = _popularFailures

    /** Latest query generation; results of superseded searches are discarded. */
    private val searchGeneration = AtomicInteger()

    init {
        // Rows are filled from the cache at construction, so they can show before any fetch. A
        // missing cache entry becomes an empty row.
        _trendingToday.value     = contentCache.getTrendingToday() ?: emptyList()
        _trendingWeek.value      = contentCache.getTrendingWeek() ?: emptyList()
        _popularStreaming.value  = contentCache.getPopularStreaming() ?: emptyList()
        _popularOnTV.value       = contentCache.getPopularOnTV() ?: emptyList()
        _popularInTheaters.value = contentCache.getPopularInTheaters() ?: emptyList()
    }

    // -----------------------------------------------------------------------
    // Movie / TV search
    // -----------------------------------------------------------------------

    suspend fun search(query: String) {
        // Each call claims a new generation before any awaiting, so only the most recent call can
        // pass the staleness check below.
        val generation = searchGeneration.incrementAndGet()
        _isLoading.value = true
        _error.value = null

        // Both tasks catch their own failures, so one failing search does not cancel the other.
        // Cancellation is rethrown so it still reaches the caller.
        val (titleOutcome, personOutcome) = coroutineScope {
            // Titles and people are searched in parallel.
            val titleTask = async {
                try {
                    DiscoverSearchOrchestrator.searchTitles(query, tmdbClient) to false
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    AppLogger.warning("Title search failed: ${exception.localizedMessage}")
                    // A null title result marks a failed title search. A successful search with no
                    // hits still yields a non-null result.
                    null to true
                }
            }
            val personTask = async {
                try {
                    tmdbClient.searchPerson(query) to false
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    AppLogger.warning("Person search failed: ${exception.localizedMessage}")
                    // A failed person search yields an empty list plus the failure flag, so it can
                    // still be told apart from a search that found no one.
                    emptyList<TMDBPersonResult>() to true
                }
            }
            titleTask.await() to personTask.await()
        }

        // A slower older query must not overwrite the user's newer edit.
        if (generation != searchGeneration.get()) return

        val (titleSearch, titlesFailed) = titleOutcome
        val (persons, personFailed) = personOutcome
        val rawTitles = titleSearch?.results ?: emptyList()
        // Ranking scores titles against the query the search actually answered, falling back to
        // the typed text when the title search failed.
        val answered = titleSearch?.answeredQuery ?: query
        val ranked = DiscoverSearchRanking.ranked(rawTitles, answered)
        _results.value = ranked
        // The answered query is set only when the title search succeeded, answered something other
        // than the typed text, and returned titles. A rewritten query with no titles leaves it
        // null.
        _answeredQuery.value = if (
            titleSearch != null &&
            titleSearch.answeredQuery != query &&
            titleSearch.results.isNotEmpty()
        ) {
            titleSearch.answeredQuery
        } else {
            null
        }
        // At most 5 people are kept, whatever the search returns.
        _personResults.value = persons.take(PERSON_LIMIT)

        // The error is shown only when both searches failed and nothing is displayed. If one side
        // fails alone, the other side's results appear without an error.
        if (ranked.isEmpty() && _personResults.value.isEmpty() &&
            titlesFailed && personFailed
        ) {
            _error.value = "The search could not be completed. Check your connection and try again."
        }
        // A superseded call returns before this line. Loading stays true until the newest call
        // finishes.
        _isLoading.value = false
    }

    // -----------------------------------------------------------------------
    // Trending / popular loading
    // -----------------------------------------------------------------------

    suspend fun loadTrendingContent() {
        // Load from cache first
        contentCache.getTrendingToday()?.let {
            // Cached rows replace whatever is shown. Only rows that are still empty afterwards are
            // fetched.
            _trendingToday.value = it
            AppLogger.info("Loaded trending today from cache (${it.size} items)")
        }
        contentCache.getTrendingWeek()?.let {
            _trendingWeek.value = it
            AppLogger.info("Loaded trending week from cache (${it.size} items)")
        }

        // Only fetch if we don't have all content
        if (_trendingToday.value.isEmpty() || _trendingWeek.value.isEmpty()) {
            // An earlier trending failure is cleared before retrying, so a success leaves no stale
            // error.
            _trendingFailure.value = null
            // If the daily fetch throws, the weekly fetch is skipped for this call. Only the
            // exception is recorded.
            try {
                if (_trendingToday.value.isEmpty()) {
                    val response = tmdbClient.trending(mediaType = "all", timeWindow = "day")
                    // Each trending row is capped at 20 entries.
                    _trendingToday.value = (response.results ?: emptyList())
                        .take(ROW_LIMIT)
                        .map { it.toTMDBSearchResult() }
                    contentCache.cacheTrendingToday(_trendingToday.value)
                    AppLogger.info("Fetched and cached trending today (${_trendingToday.value.size} items)")
                }
                if (_trendingWeek.value.isEmpty()) {
                    val response = tmdbClient.trending(mediaType = "all", timeWindow = "week")
                    _trendingWeek.value = (response.results ?: emptyList())
                        .take(ROW_LIMIT)
                        .map { it.toTMDBSearchResult() }
                    contentCache.cacheTrendingWeek(_trendingWeek.value)
                    AppLogger.info("Fetched and cached trending week (${_trendingWeek.value.size} items)")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                _trendingFailure.value = exception
                AppLogger.error("Failed to load trending content: ${exception.localizedMessage}")
            }
        }
    }

    /**
     * Loads one popular row unless it already has content. Failures are recorded per category.
     */
    suspend fun loadPopularContent(category: PopularCategory) {
        // Skip if this row already has content
        val existing = when (category) {
            PopularCategory.streaming  -> _popularStreaming.value
            PopularCategory.onTV       -> _popularOnTV.value
            PopularCategory.inTheaters -> _popularInTheaters.value
        }
        // Only a non-empty row counts as loaded. A row left empty by a failure or an empty
        // response is fetched again on the next call.
        if (existing.isNotEmpty()) {
            AppLogger.info("Using existing ${category.displayName} content")
            return
        }

        // Only this category's old failure is removed. Failures of the other rows are left as they
        // are.
        _popularFailures.value = _popularFailures.value - category
        try {
            when (category) {
                PopularCategory.streaming -> {
                    val providers = "8,9,337,15,350"
                    val movieResponse = tmdbClient.discoverMovies("US", providers)
                    val tvResponse    = tmdbClient.discoverTV("US", providers)
                    // Both responses are received before anything is assigned. If the TV request
                    // fails, the movie results are dropped and the row stays empty. At most 10
                    // movies plus 10 series, so 20 entries.
                    val combined = buildList {
                        addAll((movieResponse.results ?: emptyList())
                            .take(STREAMING_LIMIT)
                            .map { r -> TMDBSearchResult(
                                r.id, r.title, r.releaseDate?.take(YEAR_LENGTH),
                                r.posterPath, overview = r.overview, voteCount = r.voteCount ?: 0,
                                mediaType = TMDBMediaKind.MOVIE, originalLanguage = r.originalLanguage) })
                        addAll((tvResponse.results ?: emptyList())
                            .take(STREAMING_LIMIT)
                            .map { r -> TMDBSearchResult(
                                r.id, r.name, r.firstAirDate?.take(YEAR_LENGTH),
                                r.posterPath, overview = r.overview, voteCount = r.voteCount ?: 0,
                                mediaType = TMDBMediaKind.SERIES, originalLanguage = r.originalLanguage) })
                    }
                    // Movies and series are merged into one list by vote count, with a missing
                    // count treated as 0. The sort is stable, so on equal counts movies keep their
                    // place ahead of series.
                    _popularStreaming.value = combined.sortedByDescending { it.voteCount }
                    contentCache.cachePopularStreaming(_popularStreaming.value)
                }
                PopularCategory.onTV -> {
                    val response = tmdbClient.onTheAir()
                    _popularOnTV.value = (response.results ?: emptyList())
                        .take(ROW_LIMIT)
                        .map { r -> TMDBSearchResult(
                            r.id, r.name, r.firstAirDate?.take(YEAR_LENGTH),
                            r.posterPath, overview = r.overview, voteCount = r.voteCount ?: 0,
                            mediaType = TMDBMediaKind.SERIES, originalLanguage = r.originalLanguage) }
                    contentCache.cachePopularOnTV(_popularOnTV.value)
                }
                PopularCategory.inTheaters -> {
                    val response = tmdbClient.nowPlaying("US")
                    _popularInTheaters.value = (response.results ?: emptyList())
                        .take(ROW_LIMIT)
                        .map { r -> TMDBSearchResult(
                            r.id, r.title, r.releaseDate?.take(YEAR_LENGTH),
                            r.posterPath, overview = r.overview, voteCount = r.voteCount ?: 0,
                            mediaType = TMDBMediaKind.MOVIE, originalLanguage = r.originalLanguage) }
                    contentCache.cachePopularInTheaters(_popularInTheaters.value)
                }
            }
            AppLogger.info("Fetched and cached popular content for category: ${category.displayName}")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Adding the pair replaces any failure already stored for this category.
            _popularFailures.value = _popularFailures.value + (category to exception)
            AppLogger.error(
                "Failed to load popular content for ${category.displayName}: " +
                    exception.localizedMessage,
            )
        }
    }

    /**
     * Converts a TMDBTrendingResult into a TMDBSearchResult. Entries with
     * media type "movie" become movies, everything else becomes a series.
     */
    private fun TMDBTrendingResult.toTMDBSearchResult() = TMDBSearchResult(
        id = id,
        title = displayTitle,
        year = year,
        posterPath = posterPath,
        overview = overview,
        voteCount = voteCount ?: 0,
        mediaType = if (mediaType == "movie") TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES,
        originalLanguage = originalLanguage,
    )

    private companion object {
        const val PERSON_LIMIT     = 5
        const val ROW_LIMIT        = 20
        const val STREAMING_LIMIT  = 10
        // Dates are cut to their first four characters, so "1999-03-31" becomes "1999". A null
        // date stays null.
        const val YEAR_LENGTH      = 4
    }
}
