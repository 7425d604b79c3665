package ai.zallavel.desktop.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Plain mutable seams for the settings panel. Every seam falls back to a safe empty / no-op
 * default, so leaving one unset still yields a working, empty settings panel.
 */
class SettingsSeams {
    // -----------------------------------------------------------------------
    // State seams (Compose state)
    // -----------------------------------------------------------------------

    /** Household member count. Default 1. */
    var householdMemberCount: Int by mutableStateOf(1)

    /** Whether the user is signed in to an account. Default false. */
    var accountSignedIn: Boolean by mutableStateOf(false)

    /** Whether a Plex media server is connected. Default false. */
    var plexConnected: Boolean by mutableStateOf(false)

    // -----------------------------------------------------------------------
    // Plain action seams
    // -----------------------------------------------------------------------

    /** Starts the daily highlight. No-op by default. */
    var startDailyHighlight: () -> Unit = {}

    /** Stops the daily highlight. No-op by default. */
    var stopDailyHighlight: () -> Unit = {}

    /** Injects demo data. No-op by default. */
    var injectDemoData: () -> Unit = {}

    /** Clears demo data. No-op by default. */
    var clearDemoData: () -> Unit = {}

    /** Checks whether demo mode should auto-disable. No-op by default. */
    var checkDemoModeAutoDisable: () -> Unit = {}

    /** Leaves the household. No-op by default. */
    var leaveHousehold: suspend () -> Unit = {}

    /** Resets the user's plan to free. No-op by default. */
    var resetPlanToFree: suspend () -> Unit = {}

    /** Clears the pipeline event log. No-op by default. */
    var clearPipelineEvents: suspend () -> Unit = {}

    /** Resets statistics. No-op by default. */
    var resetStatistics: suspend () -> Unit = {}

    // -----------------------------------------------------------------------
    // Diagnostics seams
    // -----------------------------------------------------------------------

    /** Clears the image cache. No-op by default. */
    var clearImageCache: suspend () -> Unit = {}

    /** Returns the connected media server name; "none" by default. */
    var mediaServerName: () -> String = { "none" }

    /** Returns the count of library items; 0 by default. */
    var libraryItemCount: () -> Int = { 0 }

    /**
     * Returns known titles for debug display. Passed as a lambda so it can be invoked lazily.
     * Empty by default.
     */
    var knownTitles: () -> List<String> = { emptyList() }

    // -----------------------------------------------------------------------
    // Integration status
    // -----------------------------------------------------------------------

    /**
     * Maps integration-type strings to a boolean "is connected / ready" signal.
     * Empty by default.
     */
    var integrationStatus: () -> Map<String, Boolean> = { emptyMap() }

    // -----------------------------------------------------------------------
    // System tab
    // -----------------------------------------------------------------------

    /** Shows the main window for the onboarding tour. No-op by default. */
    var showMainWindowForTour: () -> Unit = {}
}
