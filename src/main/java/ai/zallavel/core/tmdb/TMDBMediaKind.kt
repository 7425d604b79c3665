package ai.zallavel.core.tmdb

/** Whether a TMDB title is a movie or a series. */
enum class TMDBMediaKind { MOVIE, SERIES }
