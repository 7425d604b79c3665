package ai.zallavel.desktop.pipeline

/** Refreshes the cached watch progress. */
suspend fun refreshWatchProgress() {
  // Suspends until the refresh returns; nothing is handed back to the caller.
  PipelineGraph.watchProgress.refresh()
}
