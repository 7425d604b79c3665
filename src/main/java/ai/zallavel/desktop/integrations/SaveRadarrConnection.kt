package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import androidx.compose.runtime.MutableState

/**
 * Passes each argument unchanged and in the same order to radarrConnectPageSave, returning its
 * result.
 */
internal suspend fun saveRadarrConnection(
    state: ConnectFormState,
    service: RadarrService,
    existingConnection: RadarrConnection?,
    step: MutableState<ArrConnectStep>,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
) = radarrConnectPageSave(
    state,
    service,
    existingConnection,
    step,
    deps,
    onConnected,
    onDismiss,
)
