package ai.zallavel.desktop.pipeline

/** Clears all of the engine's events. */
suspend fun clearEngineEvents() {
  // Clears every event on the engine held by PipelineGraph.
  PipelineGraph.engine.clearAllEvents()
}
