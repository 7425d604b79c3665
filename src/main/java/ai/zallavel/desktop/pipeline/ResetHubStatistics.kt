package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.hub.HubGraph

/** Resets the hub statistics only. */
suspend fun resetHubStatistics() {
  // Resets statistics alone and leaves the rest of the hub untouched.
  HubGraph.statistics.resetStatisticsOnly()
}
