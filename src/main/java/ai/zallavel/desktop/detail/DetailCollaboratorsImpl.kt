package ai.zallavel.desktop.detail

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import kotlin.math.round

/**
 * Every kind other than MOVIE maps to series.
 */
val TMDBSearchResult.watchlistMediaType: MediaType
    get() = if (kind == TMDBMediaKind.MOVIE) MediaType.movie else MediaType.series

/**
 * Ties round to even: 2.5 gives 2, and 3.5 gives 4.
 */
internal fun Double.roundToLong(): Long = round(this).toLong()

/** Call forms of [watchlistMediaType] used by the detail pages. */
@JvmName("watchlistMediaTypeOf")
fun getWatchlistMediaType(result: TMDBSearchResult): MediaType = result.watchlistMediaType

@JvmName("watchlistMediaTypeOfReceiver")
fun TMDBSearchResult.getWatchlistMediaType(): MediaType = watchlistMediaType
