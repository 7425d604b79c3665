package ai.zallavel.desktop.settings

import ai.zallavel.core.tmdb.TMDBGenreStore

/**
 * Delegates entirely to the store; this adds no caching or error handling.
 */
internal suspend fun fetchGenres(genreStore: TMDBGenreStore) {
    genreStore.fetchGenresIfNeeded()
}
