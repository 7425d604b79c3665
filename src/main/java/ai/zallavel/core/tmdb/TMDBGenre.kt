package ai.zallavel.core.tmdb

import ai.zallavel.core.server.LoadFailureAdvice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A TMDB genre. */
data class TMDBGenre(val id: Int, val name: String)

/**
 * TMDB's movie genres, fetched once and shared. In demo mode ([isDemo]) TMDB's own list is used
 * without asking the server. A fetch runs in [scope], so a page that leaves mid-fetch doesn't
 * cancel it for the others.
 */
class TMDBGenreStore(
    private val tmdb: TMDBClientProtocol,
    private val isDemo: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val _fetched = MutableStateFlow<List<TMDBGenre>>(emptyList())
    private val _failure = MutableStateFlow<String?>(null)
    private var inFlight: Job? = null

    /** The genres fetched so far, by name; empty until a fetch succeeds. */
    val fetched: StateFlow<List<TMDBGenre>> = _fetched

    /** Why the last fetch failed; null after a success or while none failed. */
    val failure: StateFlow<String?> = _failure

    val movieGenres: List<TMDBGenre> get() = _fetched.value
    val loadFailure: String? get() = _failure.value

    /** Fetches the genres unless they are loaded; joins a fetch already running. */
    suspend fun fetchGenresIfNeeded() {
        val job = synchronized(this) {
            if (_fetched.value.isNotEmpty()) return
            inFlight?.takeIf { it.isActive } ?: scope.launch { fetch() }.also { inFlight = it }
        }
        job.join()
    }

    private suspend fun fetch() {
        try {
            val genres = if (isDemo()) DEMO_GENRES else tmdb.movieGenres()
            _fetched.value = genres.sortedBy { it.name }
            _failure.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _failure.value = LoadFailureAdvice.message(e)
        }
    }

    private companion object {
        /** TMDB's movie genre list. */
        val DEMO_GENRES = listOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
            99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
            27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance", 878 to "Science Fiction",
            10770 to "TV Movie", 53 to "Thriller", 10752 to "War", 37 to "Western",
        ).map { (id, name) -> TMDBGenre(id, name) }
    }
}
