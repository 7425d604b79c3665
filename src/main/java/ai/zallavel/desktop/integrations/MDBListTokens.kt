package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Layout, colour and timing constants for the MDBList integration screen.
 */
object MDBListTokens {
    /** Section-row lead-icon frame width. */
    val leadIconFrame = 24.dp

    /** Inline progress-spinner frame. */
    val miniSpinner = MacTokens.IconSize.sm

    /** Warning-tint text on the accent (purple) info banner. */
    val warningOnPurple = Color(0xFFFFEE99)

    /** Dimmed alpha applied to a NOT-selected list row's name. */
    const val deselectDimmed = 0.3f

    /** Disabled alpha for plain controls. */
    const val plainDisabled = 0.5f

    /** Cap-height vertical-centering factor. */
    const val capHeightRatio = 0.7f

    /** Expand-chevron rotation in degrees. */
    const val quarterTurn = 90f

    // Default Radarr and Sonarr ports.
    const val radarrPort = 7878
    /**
     * A one-second tick lets the next-sync countdown update once per displayed second.
     */
    const val sonarrPort = 8989

    /**
     * These durations are Long milliseconds, so they can be passed directly to calls that take
     * milliseconds.
     */
    object Delay {
        /** Copy-feedback reset (ms). */
        const val copiedReset = 2000L

        /** Next-sync countdown tick (ms). */
        const val countdownTick = 1000L
    }
}
