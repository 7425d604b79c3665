package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.watcher.WatcherArrQueue
import ai.zallavel.core.watcher.WatcherArrQueueRow
import ai.zallavel.desktop.DesktopGraph

/**
 * Sonarr-queue [WatcherArrQueue] seam adapter.
 * Mirrors [ArrQueueSkipperRadarrQueue] using [DesktopGraph.sonarr].
 */
internal class ArrQueueSkipperSonarrQueue(
    private val connection: SonarrConnection,
) : WatcherArrQueue {
    /**
     * The Sonarr item rides on the row for the later delete.
     */
    override suspend fun fetchQueue(): List<WatcherArrQueueRow> =
        DesktopGraph.sonarr.fetchQueue(connection).map { item ->
            HubPipelineAdapters.QueueRow(title = item.title, sonarr = item)
        }

    override suspend fun deleteQueueItem(row: WatcherArrQueueRow): Boolean {
        // A row with no Sonarr item, such as one from the Radarr adapter, returns false without
        // calling Sonarr.
        val sonarrItem = (row as? HubPipelineAdapters.QueueRow)?.sonarr ?: return false
        return DesktopGraph.sonarr.deleteQueueItem(sonarrItem, connection)
    }
}
