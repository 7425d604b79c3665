package ai.zallavel.desktop.integrations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state holder for an Arr settings page. The connection section starts expanded
 * when there is no connection yet; the other sections start expanded.
 */
class ArrPageState(
    hasConnection: Boolean,
    serverURL: String,
    unmonitorAfterPlex: Boolean,
    skipFailedMonitoringEnabled: Boolean,
    acquisitionTimeoutMinutes: Int,
    downloadTimeoutMinutes: Int,
    smartGrabEnabled: Boolean,
    minimumSeeders: Int,
    upgradeExistingFiles: Boolean,
    availabilityFallbackEnabled: Boolean,
    availabilityFallbackTiers: List<Int>,
) {
    companion object {
        const val DEFAULT_ACQUISITION_MINUTES = 30
        /**
         * 1440 minutes is 24 hours.
         */
        const val DEFAULT_DOWNLOAD_MINUTES = 1440
        val DEFAULT_TIERS = listOf(15, 10, 5, 1)
    }

    // Collapsed-section state.
    var isConnectionExpanded by mutableStateOf(!hasConnection)
    var isAutomationExpanded by mutableStateOf(true)
    var isQualityExpanded by mutableStateOf(true)

    // Connection-section inputs/feedback.
    var apiKey by mutableStateOf("") // always starts empty
    var serverURL by mutableStateOf(serverURL)
    var isTesting by mutableStateOf(false)
    var failure by mutableStateOf<ArrPageFailure?>(null)
    var showSuccess by mutableStateOf(false)
    var highlightAPIKeyField by mutableStateOf(false)
    var highlightURLField by mutableStateOf(false)

    /**
     * Always starts as NoConnection, even when hasConnection is true; no constructor argument sets
     * it.
     */
    var storedKey by mutableStateOf<ArrStoredKey>(ArrStoredKey.NoConnection)

    // Counter that signals the TRaSH settings section to apply again.
    var trashApplyTrigger by mutableIntStateOf(0)

    var trashSettingsChanged by mutableStateOf(false)

    var unmonitorAfterPlex by mutableStateOf(unmonitorAfterPlex)
    var skipFailedMonitoringEnabled by mutableStateOf(skipFailedMonitoringEnabled)

    /**
     * Int-specialised state holders store the value without boxing it on each write.
     */
    var acquisitionTimeoutMinutes by mutableIntStateOf(acquisitionTimeoutMinutes)
    var downloadTimeoutMinutes by mutableIntStateOf(downloadTimeoutMinutes)
    var smartGrabEnabled by mutableStateOf(smartGrabEnabled)
    var minimumSeeders by mutableIntStateOf(minimumSeeders)
    var upgradeExistingFiles by mutableStateOf(upgradeExistingFiles)
    var availabilityFallbackEnabled by mutableStateOf(availabilityFallbackEnabled)
    /**
     * Compose observes reassignment of this property, not changes inside the list, so edits must
     * assign a new list for the page to update.
     */
    var availabilityFallbackTiers by mutableStateOf(availabilityFallbackTiers)
}
