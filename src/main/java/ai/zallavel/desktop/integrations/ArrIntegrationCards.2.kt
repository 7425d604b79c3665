package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.Composable

/**
 * onShowProwlarr defaults to a no-op lambda rather than null.
 */
@Composable
public fun RadarrIntegrationCard(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    onConnect: (RadarrConnection?) -> Unit,
    prowlarrGap: ProwlarrGap? = null,
    onShowProwlarr: (() -> Unit)? = { },
) {
    val radarr = deps.radarr
    // Null when no Radarr connection is stored. Otherwise the card gets only the id, server URL
    // and configured flag.
    val connection = deps.connections.radarr?.let { conn ->
        ArrCardConnection(
            id = conn.id,
            serverURL = conn.serverURL,
            isFullyConfigured = conn.isFullyConfigured(),
        )
    }
    // onConnect receives the stored Radarr connection, which may be null, when connecting, and
    // always null when editing. The settings detail page reuses this card's deps and navigator.
    ArrServiceCard(
        deps = deps,
        service = radarr,
        connection = connection,
        copy = ArrCardCopy(
            title = "Radarr",
            subtitle = "Radarr is a movie collection manager. Connect your server to manage quality profiles and organize your movies.",
            tooltipText = "Radarr is the movie collection manager for what you add in ZallaVel.",
            siteURL = "https://radarr.video",
            icon = IntegrationGlyphs.filmStackFill,
            brandColor = IntegrationBrandColors.radarr,
            platformNote = null,
        ),
        prowlarrGap = prowlarrGap,
        onShowProwlarr = onShowProwlarr,
        onConnect = { onConnect(deps.connections.radarr) },
        onEditConnection = { onConnect(null) },
        onOpenSettingsDetail = {
            navigator.push(
                SettingsPage(
                    "Radarr",
                    inlineHost = {
                        ArrDock12BPaneHost(
                            deps = deps,
                            navigator = navigator,
                        )
                    },
                ),
            )
        },
        onSearchAdd = { id -> deps.searchToAdd(id) },
    )
}
