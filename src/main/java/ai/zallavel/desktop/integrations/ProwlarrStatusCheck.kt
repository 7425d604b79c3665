package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import androidx.compose.runtime.State

/**
 * Thin wrapper; online status reaches the caller only through onServerOnlineChange.
 */
suspend fun prowlarrStatusCheck(
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    latest: State<ProwlarrConnection?>
) {
    checkProwlarrStatus(onServerOnlineChange, deps, latest)
}
