package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinReadOnlyReport

/** Result state of a Jellyfin server settings check. */
sealed class JellyfinSettingsCheck {
    /**
     * Carries no data; as a data object it is a single instance that compares equal.
     */
    data object Checking : JellyfinSettingsCheck()
    data class Done(val report: JellyfinReadOnlyReport) : JellyfinSettingsCheck()
    data class Failed(val message: String) : JellyfinSettingsCheck()
}
