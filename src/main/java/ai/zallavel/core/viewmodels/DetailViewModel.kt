package ai.zallavel.core.viewmodels

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.AnyReview
import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.tmdb.CollectionPart
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.ExternalRatings
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBMovieDetails
import ai.zallavel.core.tmdb.TMDBTVDetails
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.core.tmdb.VideoResult
import ai.zallavel.core.tmdb.tmdbImageBase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * A title's detail page: its TMDB details (shown from [detailCache] first, then read fresh),
 * collection, reviews, outside ratings and title logo (from Plex when the library has the title,
 * else from TMDB; kept by [titleLogoStore]). Work runs in [scope].
 */
class DetailViewModel(
    val source: DetailSource,
    private val tmdb: TMDBClientProtocol,
    private val scope: CoroutineScope,
    private val detailCache: TMDBDetailCache,
    private val titleLogoStore: TitleLogoStore,
    private val clearLogoProvider: PlexClearLogoSource,
    private val plexHttp: OkHttpClient,
) {
    /** One item of the line under the title ("2021", "2h 35m"). */
    data class MetadataPart(val text: String)

    private val provider get() = source.provider
    private val tmdbId = provider.detailTmdbId
    private val kind = provider.detailMediaKind

    private val _movieDetails = MutableStateFlow<TMDBMovieDetails?>(null)
    private val _tvDetails = MutableStateFlow<TMDBTVDetails?>(null)
    private val _externalRatings = MutableStateFlow<ExternalRatings?>(null)
    private val _externalRatingsSettled = MutableStateFlow(false)
    private val _collectionParts = MutableStateFlow<List<CollectionPart>>(emptyList())
    private val _collectionName = MutableStateFlow<String?>(null)
    private val _reviews = MutableStateFlow<List<AnyReview>>(emptyList())
    private val _hasMoreReviews = MutableStateFlow(false)
    private val _isLoadingDetails = MutableStateFlow(false)
    private val _detailsLoadFailure = MutableStateFlow<DetailsLoadFailure?>(null)
    private val _titleLogo = MutableStateFlow<TitleLogo?>(null)
    private val _titleLogoResolved = MutableStateFlow(false)

    val movieDetails: StateFlow<TMDBMovieDetails?> = _movieDetails
    val tvDetails: StateFlow<TMDBTVDetails?> = _tvDetails
    val externalRatings: StateFlow<ExternalRatings?> = _externalRatings
    /** True once the outside ratings arrived, failed, or can't be asked for (no IMDb id). */
    val externalRatingsSettled: StateFlow<Boolean> = _externalRatingsSettled
    /** The other movies of this movie's collection, by release date. */
    val collectionParts: StateFlow<List<CollectionPart>> = _collectionParts
    val collectionName: StateFlow<String?> = _collectionName
    val reviews: StateFlow<List<AnyReview>> = _reviews
    val hasMoreReviews: StateFlow<Boolean> = _hasMoreReviews
    val isLoadingDetails: StateFlow<Boolean> = _isLoadingDetails
    val detailsLoadFailure: StateFlow<DetailsLoadFailure?> = _detailsLoadFailure
    val titleLogo: StateFlow<TitleLogo?> = _titleLogo
    /** True once the logo is known to exist or not. */
    val titleLogoResolved: StateFlow<Boolean> = _titleLogoResolved

    private var reviewPage = 0
    private val reviewsLock = Mutex()

    val hasDetails: Boolean get() = _movieDetails.value != null || _tvDetails.value != null

    val plainTitle: String get() = _movieDetails.value?.title ?: _tvDetails.value?.name ?: provider.detailTitle

    /** The requested episode as a label ("S1E5"), for a title that stands for one episode. */
    val episodeTag: String? get() = provider.episodeTag?.let { EpisodeLabel.display(it) }

    val backdropPath: String?
        get() = _movieDetails.value?.backdropPath ?: _tvDetails.value?.backdropPath ?: provider.detailBackdropPath

    val posterPath: String?
        get() = _movieDetails.value?.posterPath ?: _tvDetails.value?.posterPath ?: provider.detailPosterPath

    /** A backdrop fills the top of the page only when there is one. */
    val showsHero: Boolean get() = backdropPath != null

    val overview: String?
        get() = (_movieDetails.value?.overview ?: _tvDetails.value?.overview)?.takeIf { it.isNotBlank() }
            ?: provider.detailOverview

    val genres: List<String>
        get() = (_movieDetails.value?.genres ?: _tvDetails.value?.genres)?.takeIf { it.isNotEmpty() } ?: provider.detailGenres

    val genreString: String? get() = genres.takeIf { it.isNotEmpty() }?.joinToString(", ")

    /** The year, then the runtime (movies) or the number of seasons (series). */
    val metadataParts: List<MetadataPart>
        get() {
            val movie = _movieDetails.value
            val tv = _tvDetails.value
            val year = (movie?.releaseDate ?: tv?.firstAirDate)?.take(YEAR_LENGTH)?.takeIf { it.isNotBlank() }
                ?: provider.detailYear
            val length = when {
                movie?.runtime != null && movie.runtime > 0 -> TMDBText.runtimeString(movie.runtime)
                tv?.numberOfSeasons != null && tv.numberOfSeasons > 0 ->
                    if (tv.numberOfSeasons == 1) "1 Season" else "${tv.numberOfSeasons} Seasons"
                else -> null
            }
            return listOfNotNull(year, length).map(::MetadataPart)
        }

    /** TMDB's score out of 10; null when nobody voted. */
    val tmdbRating: Double? get() = (_movieDetails.value?.voteAverage ?: _tvDetails.value?.voteAverage)?.takeIf { it > 0 }

    /** The ratings row keeps its place while outside ratings may still come, and whenever it has a score. */
    val reservesRatingsRow: Boolean
        get() = tmdbRating != null || ratingsPending || _externalRatings.value?.let {
            it.imdb != null || it.rottenTomatoes != null || it.metacritic != null
        } == true

    val ratingsPending: Boolean get() = !_externalRatingsSettled.value

    /** YouTube trailers and teasers. */
    val trailers: List<VideoResult>
        get() = (_movieDetails.value?.videos ?: _tvDetails.value?.videos).orEmpty()
            .filter { it.type == "Trailer" || it.type == "Teaser" }

    val cast: List<CastMember> get() = (_movieDetails.value?.credits ?: _tvDetails.value?.credits)?.cast.orEmpty()

    val seasons: List<TMDBTVDetails.Season> get() = _tvDetails.value?.seasons.orEmpty()

    /** Loads everything: cached details at once, then fresh details, reviews and the title logo. */
    fun load(): Job = scope.launch {
        showCachedDetails()
        coroutineScope {
            launch { loadTitleLogo() }
            launch { loadMoreReviews() }
            loadDetailsAndExtras()
        }
    }

    /** Reads the details again after a failure. */
    suspend fun retryLoadDetails() = loadDetailsAndExtras()

    /** Adds the next page of reviews, if there is one. */
    suspend fun loadMoreReviews() = reviewsLock.withLock {
        if (reviewPage > 0 && !_hasMoreReviews.value) return@withLock
        try {
            val page = tmdb.reviews(kind, tmdbId, reviewPage + 1)
            reviewPage = page.page
            _reviews.value = (_reviews.value + page.results).distinctBy { it.id }
            _hasMoreReviews.value = page.page < page.totalPages
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Detail: reviews of $tmdbId didn't load: ${e.message}")
        }
    }

    private fun showCachedDetails() {
        when (kind) {
            TMDBMediaKind.MOVIE -> detailCache.movie(tmdbId)?.let { _movieDetails.value = it }
            TMDBMediaKind.SERIES -> detailCache.tv(tmdbId)?.let { _tvDetails.value = it }
        }
    }

    private suspend fun loadDetailsAndExtras() {
        // With cached details on screen the fresh read happens without a spinner.
        _isLoadingDetails.value = !hasDetails
        _externalRatingsSettled.value = false
        val imdbId = try {
            val id = when (kind) {
                TMDBMediaKind.MOVIE -> tmdb.movieDetails(tmdbId).also { _movieDetails.value = it; detailCache.store(it) }.imdbId
                TMDBMediaKind.SERIES -> tmdb.tvDetails(tmdbId).also { _tvDetails.value = it; detailCache.store(it) }.imdbId
            }
            _detailsLoadFailure.value = null
            id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Detail: details of $tmdbId didn't load: ${e.message}")
            _detailsLoadFailure.value = DetailsLoadFailure.of(e)
            // Without details no outside ratings can be asked for.
            _externalRatingsSettled.value = true
            return
        } finally {
            _isLoadingDetails.value = false
        }
        coroutineScope {
            launch { loadCollection() }
            loadExternalRatings(imdbId)
        }
    }

    private suspend fun loadCollection() {
        val collectionId = _movieDetails.value?.collectionId ?: return
        try {
            val collection = tmdb.collection(collectionId)
            _collectionName.value = collection.name
            _collectionParts.value = collection.parts.filter { it.id != tmdbId }
                .sortedBy { it.releaseDate?.takeIf { date -> date.isNotBlank() } ?: "9999" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Detail: collection $collectionId didn't load: ${e.message}")
        }
    }

    private suspend fun loadExternalRatings(imdbId: String?) {
        try {
            if (imdbId != null) _externalRatings.value = tmdb.externalRatings(imdbId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Detail: outside ratings of $imdbId didn't load: ${e.message}")
        } finally {
            _externalRatingsSettled.value = true
        }
    }

    /** The kept logo, else Plex's clear logo when the library has the title, else TMDB's logo. */
    private suspend fun loadTitleLogo() {
        val key = "${if (kind == TMDBMediaKind.MOVIE) "movie" else "tv"}-$tmdbId"
        try {
            _titleLogo.value = titleLogoStore.cached(key) ?: plexLogo(key) ?: tmdb.titleLogoPath(kind, tmdbId)?.let {
                titleLogoStore.fetch(key, "${tmdbLogoBase}$it")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Detail: title logo of $tmdbId didn't load: ${e.message}")
        } finally {
            _titleLogoResolved.value = true
        }
    }

    private suspend fun plexLogo(key: String): TitleLogo? {
        val ratingKey = clearLogoProvider.ratingKey(tmdbId) ?: return null
        val server = clearLogoProvider.ensureServerResolved() ?: return null
        val url = "${server.serverBase.trimEnd('/')}/library/metadata/$ratingKey/clearLogo?X-Plex-Token=${server.token}"
        return titleLogoStore.fetch(key, url, plexHttp)
    }

    private companion object {
        const val YEAR_LENGTH = 4
        /** TMDB's image host at logo size; `ORGO_TMDB_IMAGE_BASE_URL` points a run elsewhere. */
        val tmdbLogoBase: String get() = "$tmdbImageBase/w500"
    }
}
