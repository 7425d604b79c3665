package ai.zallavel.core.viewmodels

import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.IOException

/** What a detail page was opened for: a TMDB result, or a title on the watchlist. */
sealed class DetailSource {
    /** The title as known before its details load. */
    abstract val provider: DetailWatchlistItem

    data class SearchResult(val result: TMDBSearchResult) : DetailSource() {
        override val provider: DetailWatchlistItem = object : DetailWatchlistItem {
            override val detailTmdbId get() = result.id
            override val detailTitle get() = result.title
            override val detailYear get() = result.year
            override val detailPosterPath get() = result.posterPath
            override val detailBackdropPath: String? get() = null
            override val detailOverview get() = result.overview
            override val detailMediaKind get() = result.kind
            override val detailGenres: List<String> get() = emptyList()
        }
    }

    data class WatchlistItem(val item: DetailWatchlistItem) : DetailSource() {
        override val provider: DetailWatchlistItem get() = item
    }
}

/** A title as the detail page needs it before its TMDB details load. */
interface DetailWatchlistItem {
    val detailTmdbId: Int
    val detailTitle: String
    /** The year as text ("2021"). */
    val detailYear: String?
    val detailPosterPath: String?
    val detailBackdropPath: String?
    val detailOverview: String?
    val detailMediaKind: TMDBMediaKind
    val detailGenres: List<String>
    /** The requested episode ("S01E05") when the title stands for one episode. */
    val episodeTag: String? get() = null
}

/** Why a detail page's details could not be loaded, as the page tells it. */
enum class DetailsLoadFailure(val title: String, val message: String, val canRetry: Boolean) {
    OFFLINE("You're Offline", "Details can't load without a connection. Check your connection and try again.", true),
    NOT_FOUND("Title Not Found", "TMDB has no details for this title.", false),
    UNAVAILABLE("Couldn't Load Details", "TMDB details aren't available right now. Try again in a moment.", true),
    ;

    companion object {
        fun of(failure: Throwable): DetailsLoadFailure = when {
            failure is IOException -> OFFLINE
            failure is OrgoApiException && failure.status == HTTP_NOT_FOUND -> NOT_FOUND
            else -> UNAVAILABLE
        }

        private const val HTTP_NOT_FOUND = 404
    }
}
