package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import androidx.compose.runtime.MutableState

/**
 * Forwards every argument, in its declared order, to prowlarrConnectPageSave and returns whatever
 * that call returns.
 */
internal suspend fun saveProwlarrConnection(
    state: ConnectFormState,
    service: ProwlarrService,
    existingConnection: ProwlarrConnection?,
    deps: ArrUiDeps,
    onDismiss: () -> Unit,
    savedConnection: MutableState<ProwlarrConnection?>,
    showIndexers: MutableState<Boolean>,
) = prowlarrConnectPageSave(
    state,
    service,
    existingConnection,
    deps,
    onDismiss,
    savedConnection,
    showIndexers,
)
