package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.settings.sharedGenreStore

/** Fetches the genres into [sharedGenreStore] if they are not loaded yet. */
suspend fun preloadGenres() {
  // Loads into the shared store, so every reader of sharedGenreStore sees the result.
  sharedGenreStore.fetchGenresIfNeeded()
}
