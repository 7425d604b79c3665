package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.Composable

/** Sonarr integration card, built on the shared ArrServiceCard. */
@Composable
fun SonarrIntegrationCard(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    onConnect: (existing: SonarrConnection?) -> Unit,
    prowlarrGap: ProwlarrGap? = null,
    onShowProwlarr: () -> Unit = {},
) {
    val conn = deps.connections.sonarr
    val service = deps.sonarr
    // The onConnect lambda reads deps.connections.sonarr again when it fires, so it gets the
    // connection current at that moment rather than the one captured here. onRemove reuses
    // onConnect with null.
    ArrServiceCard(
        deps = deps,
        service = service,
        connection = conn?.let {
            // The card gets only the id, URL and configured flag. With no connection it gets null
            // and shows its not-connected copy.
            ArrCardConnection(
                id = it.id,
                serverURL = it.serverURL,
                isFullyConfigured = it.isFullyConfigured,
            )
        },
        copy = ArrCardCopy(
            displayName = "Sonarr",
            notConnectedSubtitle = "Sonarr is a TV show collection manager. Connect your " +
                "server to manage quality profiles and organize your series.",
            connectedTagline = "Sonarr is the TV show collection manager for what you add " +
                "in ZallaVel.",
            websiteURL = "https://sonarr.tv",
            symbol = IntegrationGlyphs.tvFill,
            brandColor = IntegrationBrandColors.sonarr,
        ),
        prowlarrGap = prowlarrGap,
        onShowProwlarr = onShowProwlarr,
        onConnect = { onConnect(deps.connections.sonarr) },
        onRemove = { onConnect(null) },
        onOpenSettings = {
            navigator.push(
                SettingsPage(id = "Sonarr", content = { SonarrSettingsContent(deps) }),
            )
        },
        onRemoveService = { id -> deps.remove?.invoke(id) },
    )
}

@Composable
private fun SonarrSettingsContent(deps: ArrUiDeps) {

    // This reads the connection again when the settings page is composed, not the value the card
    // held when the page was pushed.
    val conn = deps.connections.sonarr
    // This copy matches the card's. Change both together.
    val copy = ArrCardCopy(
        displayName = "Sonarr",
        notConnectedSubtitle = "Sonarr is a TV show collection manager. Connect your " +
            "server to manage quality profiles and organize your series.",
        connectedTagline = "Sonarr is the TV show collection manager for what you add " +
            "in ZallaVel.",
        websiteURL = "https://sonarr.tv",
        symbol = IntegrationGlyphs.tvFill,
        brandColor = IntegrationBrandColors.sonarr,
    )
    // With no saved connection, existingID and defaults are both null.
    ArrServiceSettings(
        core = deps.core,
        existingID = conn?.id,
        defaults = conn?.let { ArrServiceDefaults(it.serverURL, it.rootFolderPath,
            it.mediaCategory, it.seasonFolders) },
        copy = copy,
        titleDefault = "https://example.com:8989",
        loadLive = { c -> deps.persistence.loadSonarr(c) },
        saveLive = { c, u -> deps.persistence.saveSonarr(c, u) },
    )
}
