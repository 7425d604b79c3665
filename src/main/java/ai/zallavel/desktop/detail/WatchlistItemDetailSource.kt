package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.viewmodels.DetailWatchlistItem

/**
 * Adapts a watchlist [WatchlistItem] to the [DetailWatchlistItem] used by the detail views.
 *
 * The adapter also exposes `cleanTitleForDisplay` and [imdbId] as convenience accessors.
 */
class WatchlistItemDetailSource(
    private val item: WatchlistItem,
) : DetailWatchlistItem {
    /**
     * Every property reads the wrapped item on each access, so the values reflect the item's
     * current fields.
     */
    override val detailTmdbId: Int get() = item.tmdbId
    override val detailTitle: String get() = item.title
    /**
     * An absent year stays null instead of becoming an empty string.
     */
    override val detailYear: String? get() = item.year?.toString()
    override val detailPosterPath: String? get() = item.posterPath
    override val detailBackdropPath: String? get() = item.backdropPath
    override val detailOverview: String? get() = item.overview
    override val detailMediaKind: TMDBMediaKind
        get() =
            when (item.mediaType) {
                // Every media type other than movie maps to SERIES, including any added later.
                MediaType.movie -> TMDBMediaKind.MOVIE
                else -> TMDBMediaKind.SERIES
            }
    override val detailGenres: List<String>
        get() = item.genres
    val cleanTitleForDisplay: String
        get() = item.cleanTitleForDisplay
    override val episodeTag: String?
        get() = item.episodeTag
    val imdbId: String?
        get() = item.imdbId
}
