package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.watcher.WatcherArrQueue
import ai.zallavel.core.watcher.WatcherArrQueueRow
import ai.zallavel.desktop.DesktopGraph

/**
 * Radarr-queue [WatcherArrQueue] seam adapter bound to a single connection.
 *
 * Queue reads and deletes both delegate to [DesktopGraph.radarr].
 */
internal class ArrQueueSkipperRadarrQueue(
    private val connection: RadarrConnection,
) : WatcherArrQueue {
    /**
     * Each row keeps its Radarr item so deleteQueueItem can pass it back.
     */
    override suspend fun fetchQueue(): List<WatcherArrQueueRow> =
        DesktopGraph.radarr.fetchQueue(connection).map { item ->
            HubPipelineAdapters.QueueRow(title = item.title, radarr = item)
        }

    override suspend fun deleteQueueItem(row: WatcherArrQueueRow): Boolean {
        // A row not built by this adapter, or one with no Radarr item, returns false without
        // calling Radarr.
        val radarrItem = (row as? HubPipelineAdapters.QueueRow)?.radarr ?: return false
        return DesktopGraph.radarr.deleteQueueItem(radarrItem, connection)
    }
}
