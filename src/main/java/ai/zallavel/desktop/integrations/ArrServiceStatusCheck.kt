package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Thin wrapper that passes all four arguments unchanged to checkArrServiceStatus.
 */
internal suspend fun arrServiceStatusCheck(
    service: MediaServerServiceBase,
    deps: ArrUiDeps,
    latest: State<ArrCardConnection?>,
    serverOnline: MutableState<Boolean?>
) {
    checkArrServiceStatus(service, deps, latest, serverOnline)
}
