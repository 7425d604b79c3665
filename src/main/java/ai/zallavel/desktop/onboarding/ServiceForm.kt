package ai.zallavel.desktop.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Form state for the service setup screen, held as Compose state so
 * that changes recompose the screen.
 */
class ServiceForm {
    var apiKey by mutableStateOf("")
    var address by mutableStateOf("")
    /// Whether the node-address field is shown.
    var showAddress by mutableStateOf(false)
    var isTesting by mutableStateOf(false)
    /**
     * Null means no test error is recorded; any string replaces the previous one.
     */
    var testError by mutableStateOf<String?>(null)
    /**
     * Null means no URL is pending, as null does for pendingKey.
     */
    var pendingURL by mutableStateOf<String?>(null)
    var pendingKey by mutableStateOf<String?>(null)
}
