package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport

/** Phase of a Jellyfin switch attempt. */
sealed class SwitchPhase {
    data object Idle : SwitchPhase()
    data object Preparing : SwitchPhase()
    data class Prepared(val report: JellyfinSwitchReport) : SwitchPhase()
    data object Switching : SwitchPhase()
    /**
     * Failed carries only a message; any earlier Prepared report is dropped.
     */
    data class Failed(val message: String) : SwitchPhase()
}
