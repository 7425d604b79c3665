package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

@Composable
internal fun SonarrConnectPage(
    existingConnection: SonarrConnection?,
    deps: ArrUiDeps,
    onConnected: () -> Unit,
    onDismiss: () -> Unit,
) {
    var step by remember { mutableStateOf(ArrConnectStep.Form) }

    suspend fun save(state: ConnectFormState, service: SonarrService) {
        // Earlier success and failure are cleared before each test, so only this attempt's outcome
        // is shown.
        state.testing = true
        state.showSuccess = false
        state.failure = null
        try {
            if (!service.testConnection(state.serverURL, state.apiKey)) {
                state.fail(null, "Sonarr")
                return
            }
            // A new connection goes on to TRaSH guide selection instead of being saved right away.
            if (existingConnection == null) {
                // Reset here because this path returns without committing or failing.
                state.testing = false
                step = ArrConnectStep.TrashGuides
                return
            }
            commit(state, existingConnection, service, deps, onConnected, onDismiss, false)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            state.fail(err, "Sonarr")
        }
    }
}

@Composable
internal fun ProwlarrConnectPage(
    existingConnection: ProwlarrConnection?,
    deps: ArrUiDeps,
    onConnected: () -> Unit,
    onDismiss: () -> Unit,
) {
    var showIndexers by remember { mutableStateOf(false) }
    // Starts from the existing connection and may be replaced later.
    var savedConnection by remember { mutableStateOf(existingConnection) }
}
