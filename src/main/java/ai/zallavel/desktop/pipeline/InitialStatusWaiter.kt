package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.DesktopGraph
import kotlinx.coroutines.delay

class InitialStatusWaiter {
    suspend fun run() {
        val network = DesktopGraph.services.network
        // Polls every 250 ms with no timeout, so initialStatus stays false until then.
        while (!network.hasReceivedInitialStatus) {
            delay(250)
        }
        PipelineShell.initialStatus.value = true
    }
}
