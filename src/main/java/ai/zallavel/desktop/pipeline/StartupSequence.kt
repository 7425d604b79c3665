package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.DesktopGraph
import kotlinx.coroutines.Job

/** Waits for startup and the lifecycle job, completes startupReady, then enforces anime tagging. */
class StartupSequence(private val lifecycleLaunch: Job?) {
    suspend fun run() {
        DesktopGraph.services.awaitStartup()
        lifecycleLaunch?.join()
        // A null lifecycle job is skipped, and waiters on startupReady are not held up by tagging.
        PipelineShell.startupReady.complete(Unit)
        PipelineShell.enforceAnimeTagging()
    }
}
