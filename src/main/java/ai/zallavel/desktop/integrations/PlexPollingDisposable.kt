package ai.zallavel.desktop.integrations

import androidx.compose.runtime.DisposableEffectResult

private class PlexPollingDisposable(private val jobs: PlexPinJobs) : DisposableEffectResult {
    /**
     * Runs when the owning DisposableEffect leaves composition or restarts.
     */
    override fun dispose() {
        cancelPolling(jobs)
    }
}
