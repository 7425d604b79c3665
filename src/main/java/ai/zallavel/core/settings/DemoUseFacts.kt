package ai.zallavel.core.settings

/**
 * What the app knows of real use, read by [SettingsStore.checkDemoModeAutoDisable]: a real arr
 * connection or a real rename means the user has moved past the sample data.
 */
data class DemoUseFacts(
    val radarrConnected: Boolean,
    val sonarrConnected: Boolean,
    val prowlarrConnected: Boolean,
    val totalFilesRenamed: Int,
) {
    val hasRealUse: Boolean
        get() = radarrConnected || sonarrConnected || prowlarrConnected || totalFilesRenamed > 0
}
