package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SonarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: SonarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
    onConnected: (() -> Unit)? = null,
) {
    val service: SonarrService = deps.sonarr
    // remember has no keys, so a later change to existingConnection does not reset what the user
    // typed. A new connection starts at the localhost default.
    val form = remember { ConnectFormState(existingConnection?.serverURL ?: "http://localhost:8989") }
    val step = remember { mutableStateOf(ArrConnectStep.Form) }
    val scope = rememberCoroutineScope()

    val existingId = existingConnection?.id
    // form and step are not keys because each is remembered once and stays the same object, so the
    // closure always sees the current form and step.
    val save = remember(service, existingConnection, deps, onConnected, onDismiss) {
        suspend {
            save(form, service, existingConnection, step, deps, onConnected, onDismiss)
        }
    }
    // Loads a stored API key for an existing connection and retries the save when asked to.
    LoadKeyThenRetry(form, service, existingId, isRetry, save)

    when (step.value) {
        ArrConnectStep.Form -> {
            val onSave: () -> Unit = remember(scope, service, existingConnection, deps, onConnected, onDismiss) {
                {
                    // The launch uses the composition's scope, so a save still running is
                    // cancelled if this page leaves composition.
                    scope.launch {
                        save(form, service, existingConnection, step, deps, onConnected, onDismiss)
                    }
                }
            }

            ConnectionFormStep(
                "Sonarr",
                "https://sonarr.tv",
                form.apiKey,
                { form.apiKey = it },
                form.serverURL,
                { form.serverURL = it },
                form.failure,
                { form.failure = null },
                form.showSuccess,
                form.saveTitle(isRetry),
                form.canSave,
                onSave,
            )
        }

        ArrConnectStep.TrashGuides -> TrashGuidesConnectStep(
            "Sonarr",
            "quality profiles, custom formats, release profiles and quality sizes",
            form.failure,
            form.isTesting,
            form.showSuccess,
            remember {
                {
                    // The failure is cleared first so a TrashGuides error is not shown on the
                    // form.
                    form.failure = null
                    step.value = ArrConnectStep.Form
                }
            },
            remember(scope, existingConnection, service, deps, onConnected, onDismiss) {
                { overwrite ->
                    scope.launch {
                        trashGuidesConnect(form, existingConnection, service, deps, onConnected, onDismiss, overwrite)
                    }
                }
            },
        )
    }
}
