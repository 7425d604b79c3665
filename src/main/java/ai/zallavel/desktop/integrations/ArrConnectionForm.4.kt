package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Loads the stored API key when the form has none yet, then retries the save after a short delay.
@Composable
private fun LoadKeyThenRetry(
    state: ConnectFormState,
    service: MediaServerServiceBase,
    existingId: String?,
    isRetry: Boolean,
    save: suspend () -> Unit,
) {
    // Keyed on Unit, so this runs once per composition; later changes to existingId or isRetry do
    // not restart it.
    LaunchedEffect(Unit) {
        if (existingId != null && state.apiKey.isEmpty()) {
            try {
                state.apiKey = service.getAPIKey(existingId)
            } catch (e: CancellationException) {
                // Rethrown so leaving the composition stops the effect instead of being swallowed
                // as a failed load.
                throw e
            } catch (e: Exception) {
                // The key stays empty, so no retry follows.
            }
        }
        if (isRetry && existingId != null && state.apiKey.isNotEmpty()) {
            delay(300)
            save()
        }
    }
}

// Runs the block and reports any failure other than cancellation to the form state.
private inline fun ConnectFormState.attempt(service: String, block: () -> Unit) {
    // Cancellation is rethrown rather than reported through fail.
    try { block() } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { fail(e, service) }
}
