package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import androidx.compose.runtime.MutableState

/**
 * Passes each argument unchanged and in the same order to sonarrConnectPageSave, returning its
 * result.
 */
internal suspend fun saveSonarrConnection(
    state: ConnectFormState,
    service: SonarrService,
    existingConnection: SonarrConnection?,
    step: MutableState<ArrConnectStep>,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
) = sonarrConnectPageSave(
    state,
    service,
    existingConnection,
    step,
    deps,
    onConnected,
    onDismiss,
)
