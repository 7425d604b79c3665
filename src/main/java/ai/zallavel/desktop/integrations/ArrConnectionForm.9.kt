package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private fun sonarrConnectPageStep(stepDelegate: MutableState<ArrConnectStep>): ArrConnectStep {
    return stepDelegate.value
}

private fun sonarrConnectPageSetStep(stepDelegate: MutableState<ArrConnectStep>, step: ArrConnectStep) {
    stepDelegate.value = step
}


/*
 * Tests the Radarr connection. A new connection moves on to the TrashGuides step;
 * an existing one is committed right away.
 */
private suspend fun radarrConnectPageSave(
    state: ConnectFormState,
    service: RadarrService,
    existingConnection: RadarrConnection?,
    stepDelegate: MutableState<ArrConnectStep>,
    deps: ArrUiDeps,
    onConnected: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Earlier success and failure are cleared before each test, so only this attempt's result is
    // shown.
    state.testing = true
    state.showSuccess = false
    state.failure = null
    try {
        val ok = service.testConnection(state.serverURL, state.apiKey)
        if (!ok) { state.fail(null, "Radarr"); return }
        if (existingConnection == null) {
            // This path returns without calling fail or commit, so testing is cleared here.
            state.testing = false
            radarrConnectPageSetStep(stepDelegate, ArrConnectStep.TrashGuides)
            return
        }
        radarrConnectPageCommit(state, existingConnection, service, deps, onConnected, onDismiss, false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.fail(e, "Radarr")
    }
}
