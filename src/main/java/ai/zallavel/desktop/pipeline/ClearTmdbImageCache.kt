package ai.zallavel.desktop.pipeline

/** Clears the TMDb image cache. */
suspend fun clearTmdbImageCache() {
  // Acts on the cache held by PipelineGraph, shared by its readers.
  PipelineGraph.tmdbImageCache.clearCache()
}
