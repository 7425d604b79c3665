package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Tests the Prowlarr connection, stores the verified API key and connection, then either
// opens the indexer step (no indexers yet) or closes the page after a short pause.
private suspend fun prowlarrConnectPageSave(
    state: ConnectFormState,
    service: ProwlarrService,
    existingConnection: ProwlarrConnection?,
    deps: ArrUiDeps,
    onDismiss: () -> Unit,
    savedConnection: MutableState<ProwlarrConnection?>,
    showIndexers: MutableState<Boolean>,
) {
    state.isTesting = true
    state.showSuccess = false
    state.failure = null
    try {
        if (!service.testConnection(state.serverURL, state.apiKey)) {
            state.fail(null, "Prowlarr")
            return
        }
        // Reuse the id of an already saved or edited connection; otherwise create a new one.
        val connectionId = savedConnection.value?.id
            ?: if (existingConnection != null) existingConnection.id else UUID.randomUUID().toString().uppercase()
        service.saveAPIKeyVerified(state.apiKey, connectionId)
        val connection = ProwlarrConnection(connectionId, "", state.serverURL, true, Instant.now())
        deps.connections.saveProwlarr(connection)
        // A later save on this page reuses this id instead of creating a second connection.
        savedConnection.value = connection
        state.showSuccess = true
        state.isTesting = false
        val existingIndexers = try {
            service.fetchIndexers(state.serverURL, connectionId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a connection
            // failure.
            throw e
        } catch (e: Exception) {
            // A failed indexer fetch counts as no indexers, so the user is sent to the indexer
            // step rather than shown an error for a connection that is already saved.
            emptyList()
        }
        if (existingIndexers.isEmpty()) {
            delay(500)
            showIndexers.value = true
        } else {
            delay(1000)
            onDismiss()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.fail(e, "Prowlarr")
    }
}
