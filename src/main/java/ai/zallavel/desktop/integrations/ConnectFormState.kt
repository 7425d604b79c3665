package ai.zallavel.desktop.integrations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Mutable state of a service's Connect form. */
internal class ConnectFormState(serverURL: String) {
    var serverURL by mutableStateOf(serverURL)
    var apiKey by mutableStateOf("")
    var isTesting by mutableStateOf(false)
    var failure by mutableStateOf<ConnectionFailure?>(null)
    var showSuccess by mutableStateOf(false)

    /** Map a failure through the shared field/message vocabulary, naming [service] and the
     *  [serverURL] that was tested, and stop the spinner. Authentication failures mark the
     *  API key field, unreachable/refused servers mark the URL, anything else marks both. */
    fun fail(error: Throwable?, service: String) {
        // The message is built from the URL currently in the form, so it names the server that was
        // just tested.
        failure = ConnectionFailure.describing(
            error = error,
            service = service,
            serverURL = serverURL,
        )
        // Clearing isTesting re-enables Save through canSave, so the user can edit a field and
        // retry.
        isTesting = false
    }

    /** The save button's label. */
    fun saveTitle(isRetry: Boolean): String = when {
        // Checked first, so a running test shows "Testing..." even on a retry.
        isTesting -> "Testing..."
        isRetry -> "Retry Connection"
        else -> "Save Connection"
    }

    /** Save stays disabled until both fields are non-empty and no test is running. */
    val canSave: Boolean get() = serverURL.isNotEmpty() && apiKey.isNotEmpty() && !isTesting
}
