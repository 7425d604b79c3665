package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

// The Prowlarr connection page holds its form state, the saved connection and the indexer browser
// toggle, and shows either the browser or the connection form step.
@Composable
fun ProwlarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: ProwlarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
) {
    val service = deps.prowlarr
    // remember keeps the first value, so a later change to existingConnection does not reset the
    // typed URL.
    val state = remember { ConnectFormState(existingConnection?.serverURL ?: "http://localhost:9696") }
    val showIndexers = remember { mutableStateOf(false) }
    val savedConnection = remember { mutableStateOf<ProwlarrConnection?>(null) }
    val scope = rememberCoroutineScope()
    val save: suspend () -> Unit = {
        prowlarrConnectSave(state, service, existingConnection, deps, onDismiss, savedConnection, showIndexers)
    }
    LoadKeyThenRetry(state, service, existingConnection?.id, isRetry, save)
    val conn = savedConnection.value
    val show = showIndexers.value
    // The browser needs both the flag and a saved connection; if either is missing, the form shows
    // instead.
    if (show && conn != null) {
        // Going back only clears the flag and keeps savedConnection.
        ProwlarrIndexerBrowser(deps, conn, { showIndexers.value = false }, onDismiss)
    } else {
        ConnectionFormStep(
            title = "Prowlarr",
            subtitle = "https://prowlarr.com",
            apiKey = state.apiKey,
            onApiKeyChange = { state.apiKey = it },
            serverURL = state.serverURL,
            onServerURLChange = { state.serverURL = it },
            failure = state.failure,
            onDismissFailure = { state.failure = null },
            showSuccess = state.showSuccess,
            saveTitle = state.saveTitle(isRetry),
            canSave = state.canSave,
            onSave = {
                scope.launch {
                    // This runs in the page's composition scope, so a save still running is
                    // cancelled if the page leaves composition.
                    prowlarrConnectSave(state, service, existingConnection, deps, onDismiss, savedConnection, showIndexers)
                }
            },
        )
    }
}
