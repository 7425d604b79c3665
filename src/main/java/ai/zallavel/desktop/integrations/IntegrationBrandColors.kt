package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color

/**
 * Brand-color palette, so each card can reference its tint by name. Each color is read from
 * [IntegrationTokens.Brand].
 */
object IntegrationBrandColors {
    /**
     * Getters re-read the token on every access, so nothing is captured when the object
     * initializes.
     */
    val plex: Color get() = IntegrationTokens.Brand.plex
    val prowlarr: Color get() = IntegrationTokens.Brand.prowlarr
    val radarr: Color get() = IntegrationTokens.Brand.radarr
    val sonarr: Color get() = IntegrationTokens.Brand.sonarr
    val mdblist: Color get() = IntegrationTokens.Brand.mdblist
}
