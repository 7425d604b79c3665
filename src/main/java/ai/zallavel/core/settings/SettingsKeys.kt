package ai.zallavel.core.settings

/**
 * Keys of the [SettingsStore] values. A value's key is its property name, except where a
 * constant here says otherwise.
 */
object SettingsKeys {
    const val duplicateFilePolicy = "duplicateFilePolicy"
    const val movieSortPriority = "movieSortPriority"
    const val customFilenameTokens = "customFilenameTokens"
    const val launchAtLogin = "launchAtLogin"

    /** Each key's last local change, as a JSON object of key to epoch seconds. */
    internal const val changeStamps = "settingsChangeStamps"

    /**
     * Values that stay set per PC and are never synced: folder paths, servers, and the state of
     * this install.
     */
    val perDevice: Set<String> = setOf(
        "moviesTargetFolder", "seriesTargetFolder", "animeTargetFolder", "newMovieRuleTargetFolder",
        "autoMoveMovies", "autoMoveSeries", "autoMoveAnime", "grantedFolders", "watcherFolders",
        "radarrConnectionJson", "sonarrConnectionJson", "prowlarrConnectionJson", "mdblistConnectionJson",
        launchAtLogin, "appDisplayMode", "iCloudSyncEnabled", "isDemoMode", "hasDemoModeAutoDisabled",
        "hasCompletedOnboarding", "startupProgramsArranged", "localProwlarrSaved", "prowlarrCardRevealed",
        "plexFeatureEnabled", "dismissedSyncItemKeys", "plexDestinationMappings",
    )
}
