package ai.zallavel.desktop

import ai.zallavel.core.pipeline.polling.stopPolling
import ai.zallavel.desktop.pipeline.PipelineUi

import kotlinx.coroutines.flow.FlowCollector

/** Stops status polling and Plex watch-history polling whenever `false` is emitted. */
internal object PollingStopCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True emissions are ignored; this collector only stops polling and never starts it again.
        if (value) return
        PipelineUi.statusPollingService.stopPolling()
        DesktopGraph.media.plexWatchHistory.stopPolling()
    }
}
