package ai.zallavel.desktop.integrations

/**
 * The three arr server types, each with the name shown for it.
 */
enum class ArrServerType(val displayName: String) {
    /**
     * Declaration order fixes each ordinal and the order of entries.
     */
    RADARR("Radarr"),
    SONARR("Sonarr"),
    PROWLARR("Prowlarr"),
}
