package ai.zallavel.desktop.update

import java.io.File

/**
 * Sealed, so a `when` over the update state must handle every case.
 */
sealed interface UpdateState {
    /** No check or download in progress. */
    data object Idle : UpdateState

    /** A feed check is in flight. */
    data object Checking : UpdateState

    /** A feed check completed and the running build is the newest. */
    data class UpToDate(val checkedAt: Long) : UpdateState

    /**
     * Progress while fetching the installer for `feed`: `received` out of `total`.
     */
    data class Downloading(val feed: UpdateFeed, val received: Long, val total: Long) : UpdateState

    /** `installer` is the downloaded installer file for `feed`. */
    data class Ready(val feed: UpdateFeed, val installer: File) : UpdateState

    data class Failed(val message: String) : UpdateState

    data class Installing(val feed: UpdateFeed) : UpdateState
}
