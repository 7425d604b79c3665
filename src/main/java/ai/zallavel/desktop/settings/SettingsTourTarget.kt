package ai.zallavel.desktop.settings

/**
 * Everything a tour stop can light up.
 */
enum class SettingsTourTarget(
    /** Whether the target is a whole card. */
    val isCard: Boolean = false,
) {
    /**
     * Targets left at the default isCard light a single control or area rather than a whole card.
     */
    HomeResults,
    ImportButton,
    ProcessingMode(isCard = true),
    WatchFolders(isCard = true),

    MovieTemplate,
    TvShowTemplate,
    AnimeTemplate,

    MoviesDestination,
    /**
     * Lit only as QuickSetup's fallback, never as a step's direct target.
     */
    TvShowsDestination,
    QuickSetup,
    DuplicateHandling(isCard = true),

    MediaServerInUse(isCard = true),
    /**
     * Lit only as MediaServer's fallback, when MediaServerInUse is not on the page.
     */
    OtherMediaServer(isCard = true),

    Radarr(isCard = true),
    Sonarr(isCard = true),
    LaunchAtLogin,

    DetailViewport,
}
