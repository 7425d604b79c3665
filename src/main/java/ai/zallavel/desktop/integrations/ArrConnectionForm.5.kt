package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

// Radarr connection screen: keeps the form state and the current step, then shows
// either the connection form or the TrashGuides step.
@Composable
fun RadarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: RadarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
    onConnected: (() -> Unit)? = null,
) {
    val service = deps.radarr
    // Not keyed on existingConnection, so the form keeps its edits across recompositions. A later
    // connection passed in does not reset the URL. The localhost default applies only when there
    // is no existing connection.
    val state = remember {
        ConnectFormState(serverURL = existingConnection?.serverURL ?: "http://localhost:7878")
    }
    var step by remember { mutableStateOf<ArrConnectStep>(ArrConnectStep.Form) }
    val scope = rememberCoroutineScope()

    // Rebuilt only when one of these keys changes. The step is passed as a getter and setter
    // instead of its value, so a running save always reads and writes the current step.
    val save: suspend () -> Unit = remember(service, existingConnection, deps, onConnected, onDismiss) {
        {
            saveRadarrConnection(
                state = state,
                service = service,
                existingConnection = existingConnection,
                step = { step },
                setStep = { step = it },
                deps = deps,
                onConnected = onConnected,
                onDismiss = onDismiss,
            )
        }
    }

    LoadKeyThenRetry(state, service, existingConnection?.id, isRetry, save)

    when (step) {
        ArrConnectStep.Form -> ConnectionFormStep(
            title = "Radarr",
            subtitle = "https://radarr.video",
            apiKey = state.apiKey,
            onApiKeyChange = { state.apiKey = it },
            serverURL = state.serverURL,
            onServerUrlChange = { state.serverURL = it },
            failure = state.failure,
            onDismissFailure = { state.failure = null },
            showSuccess = state.showSuccess,
            saveTitle = state.saveTitle(isRetry),
            canSave = state.canSave,
            onSave = {
                scope.launch {
                    // The rememberCoroutineScope scope is cancelled when this page leaves
                    // composition, which also stops an unfinished save.
                    save()
                }
            },
        )

        // Both steps share one form state, so the key and URL survive going back to the form.
        ArrConnectStep.TrashGuides -> TrashGuidesConnectStep(
            connectionTitle = "Radarr",
            includesDescription = "quality profiles, custom formats and quality sizes",
            failure = state.failure,
            isTesting = state.isTesting,
            showSuccess = state.showSuccess,
            onBack = {
                state.failure = null
                step = ArrConnectStep.Form
            },
            onRun = { testing ->
                onTrashGuidesResult(
                    scope, state, existingConnection, service, deps, onConnected, onDismiss, testing,
                )
            },
        )
    }
}
