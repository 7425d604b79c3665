package ai.zallavel.core.rename

/** What a media file holds. Stored and sent by constant name ("movie", "series", "anime"). */
enum class MediaType { movie, series, anime }

/**
 * Series and anime are both TV titles on TMDB and share its tv id numbering; movies have their own.
 * So a TMDB id names the same title for two types exactly when this is true.
 */
fun sharesTMDBNumbering(a: MediaType, b: MediaType): Boolean = (a == MediaType.movie) == (b == MediaType.movie)

/** The key of one TMDB title: "movie:<id>" or "tv:<id>"; series and anime give the same key. */
fun tmdbKey(mediaType: MediaType, tmdbId: Int): String =
    (if (mediaType == MediaType.movie) "movie:" else "tv:") + tmdbId
