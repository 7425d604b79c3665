package ai.zallavel.desktop.hub

/**
 * Settings the hub reads for its toolbar and pipeline controls.
 */
data class HubSettings(
    /** Automatically apply non-conflicting rename fixes. */
    val autoApplyRenames: Boolean,
    /** Whether labels are shown in the toolbar. */
    val showLabelsInToolbar: Boolean,
    /** Whether the hub runs in demo mode. */
    val isDemoMode: Boolean,
    /** Whether Radarr is configured. */
    val hasRadarr: Boolean,
    /** Whether Sonarr is configured. */
    val hasSonarr: Boolean,
    /** The language that language badges are rendered for; may be null. */
    val preferredLanguageForBadges: String?,
)
