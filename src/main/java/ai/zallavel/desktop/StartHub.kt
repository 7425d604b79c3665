package ai.zallavel.desktop

import ai.zallavel.desktop.hub.HubGraph

/**
 * Starts the hub.
 */
internal suspend fun startHub() {
    // The caller stays suspended for as long as HubGraph.start does.
    HubGraph.start()
}
