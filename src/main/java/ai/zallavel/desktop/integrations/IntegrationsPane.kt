package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.desktop.settings.SettingsTourTarget
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Settings → Integrations index.
 *
 * ProwlarrIntegrationCard is revealed the moment an integration connects — automatically, on
 * the transition (the latch is persisted). It then stays visible. The Radarr and Sonarr cards
 * can point at it, which scrolls it into view and highlights it briefly.
 */
@Composable
fun IntegrationsPane(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    mediaServerCards: @Composable () -> Unit = {},
    listCards: @Composable () -> Unit = {},
    libraryHealthCard: @Composable () -> Unit = {},
) {
    val appLinker = deps.appLinker
    val settings = deps.settings
    val connections = deps.connections

    // Demo mode never reveals the card.
    val demo = settings.isDemoMode

    // Seeded from the persisted latch.
    val revealed = remember { mutableStateOf(settings.prowlarrCardRevealed) }

    // Whether Prowlarr was reachable, as reported by its card. null = not known yet.
    val findings = remember { mutableStateOf<Boolean?>(null) }

    // Briefly set while the Prowlarr card is being pointed at.
    val highlightProwlarr = remember { mutableStateOf(false) }
    val prowlarrRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val radarr = connections.radarr
    val sonarr = connections.sonarr
    // For Prowlarr, a stored connection is enough. Its reachability is not checked here.
    val anyConnected = radarr?.isConnected == true || sonarr?.isConnected == true || connections.prowlarr != null

    // Reveal on the first connection, from an effect keyed on the connection state itself.
    LaunchedEffect(anyConnected, demo) {
        // The latch is written only once. Later changes to the keys leave the persisted setting
        // untouched.
        if (anyConnected && !demo && !revealed.value) {
            settings.prowlarrCardRevealed = true
            revealed.value = true
        }
    }
    // A preview seed shows the card even in demo mode. Including anyConnected shows it on the same
    // frame a connection appears, before the effect below has written the latch.
    val showProwlarr =
        appLinker.previewSeed != null ||
            (!demo && (revealed.value || anyConnected))

    // What the Radarr and Sonarr cards report about Prowlarr: not connected, or unreachable.
    val gap =
        when {
            !showProwlarr -> null
            connections.prowlarr == null -> ProwlarrGap.Missing
            // A null finding (not checked yet) yields no gap, so Radarr and Sonarr never report
            // Offline before the Prowlarr card has checked. When the card is hidden the gap is
            // also null, so nothing points at a card that isn't there.
            findings.value == false -> ProwlarrGap.Offline
            else -> null
        }

    // The connected integrations that would use Prowlarr once it is connected.
    val dependent =
        buildList {
            // Empty whenever a Prowlarr connection exists, even if Prowlarr is unreachable.
            if (connections.prowlarr == null) {
                if (radarr?.isConnected == true) add("Radarr")
                if (sonarr?.isConnected == true) add("Sonarr")
            }
        }

    // Preview seam: ORGO_PREVIEW_OPEN names a settings page (for example
    // "Integrations/Radarr") and opens it on launch.
    LaunchedEffect(Unit) {
        // An unset or unknown value does nothing. The Indexer Browser opens only when a Prowlarr
        // connection exists. Keyed on Unit, this runs once each time the pane enters composition.
        when (System.getenv("ORGO_PREVIEW_OPEN")) {
            "Integrations/Connect Prowlarr" -> openProwlarrConnect(navigator, deps, null)
            "Integrations/Connect Radarr" -> openRadarrConnect(navigator, deps, null)
            "Integrations/Connect Sonarr" -> openSonarrConnect(navigator, deps, null)
            "Integrations/Radarr" ->
                navigator.push(SettingsPage("Radarr") { RadarrSettingsPage(deps, navigator) })
            "Integrations/Sonarr" ->
                navigator.push(SettingsPage("Sonarr") { SonarrSettingsPage(deps, navigator) })
            "Integrations/Indexer Browser" ->
                connections.prowlarr?.let { c ->
                    navigator.push(SettingsPage("Indexer Browser") { ProwlarrIndexerBrowser(deps, c, onDismiss = { navigator.pop() }) })
                }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        mediaServerCards()
        TourTargeted(SettingsTourTarget.Radarr) {
            RadarrIntegrationCard(deps, navigator, { openRadarrConnect(navigator, deps, it) }, gap, { showProwlarrCard(scope, prowlarrRequester, highlightProwlarr) })
        }
        TourTargeted(SettingsTourTarget.Sonarr) {
            SonarrIntegrationCard(deps, navigator, { openSonarrConnect(navigator, deps, it) }, gap, { showProwlarrCard(scope, prowlarrRequester, highlightProwlarr) })
        }
        libraryHealthCard()
        if (showProwlarr) {
            ProwlarrIntegrationCard(
                deps,
                navigator,
                { openProwlarrConnect(navigator, deps, it) },
                findings.value,
                { findings.value = it },
                Modifier.bringIntoViewRequester(prowlarrRequester),
                dependent,
                highlightProwlarr.value,
                appLinker,
            )
        }
        listCards()
    }
}

/** Scrolls Prowlarr into view, then highlights it briefly. */
private fun showProwlarrCard(
    scope: CoroutineScope,
    prowlarrRequester: BringIntoViewRequester,
    highlightProwlarr: MutableState<Boolean>,
) {
    scope.launch {
        // bringIntoView suspends until the scroll finishes, so the 1800 ms highlight starts only
        // once the card is visible.
        prowlarrRequester.bringIntoView()
        highlightProwlarr.value = true
        delay(1800)
        highlightProwlarr.value = false
    }
}

// Connect pages are Settings child panes. On success the flow pops its page and then shows
// the integration's own detail page.
private fun openRadarrConnect(
    navigator: SettingsPaneNavigator,
    deps: ArrUiDeps,
    existing: RadarrConnection?,
) {
    // Both callbacks capture this local flag. onConnected sets it and onDismiss reads it, so the
    // Radarr detail page is pushed only after a successful connect. A flow closed without
    // connecting just pops. The pop runs first, so the detail page replaces the connect page
    // instead of stacking on it.
    var connected = false
    navigator.push(
        SettingsPage(title = if (existing == null) "Connect Radarr" else "Radarr Connection") {
            RadarrConnectPage(
                deps,
                existing,
                onDismiss = {
                    navigator.pop()
                    if (connected) navigator.push(SettingsPage("Radarr") { RadarrSettingsPage(deps, navigator) })
                },
                onConnected = { connected = true },
            )
        },
    )
}

private fun openSonarrConnect(
    navigator: SettingsPaneNavigator,
    deps: ArrUiDeps,
    existing: SonarrConnection?,
) {
    // As with Radarr: the Sonarr detail page follows only when onConnected fired before onDismiss.
    var connected = false
    navigator.push(
        SettingsPage(title = if (existing == null) "Connect Sonarr" else "Sonarr Connection") {
            SonarrConnectPage(
                deps,
                existing,
                onDismiss = {
                    navigator.pop()
                    if (connected) navigator.push(SettingsPage("Sonarr") { SonarrSettingsPage(deps, navigator) })
                },
                onConnected = { connected = true },
            )
        },
    )
}

private fun openProwlarrConnect(
    navigator: SettingsPaneNavigator,
    deps: ArrUiDeps,
    existing: ProwlarrConnection?,
) {
    // Prowlarr has no connected flag: onDismiss always just pops, and no detail page follows.
    navigator.push(
        SettingsPage(title = if (existing == null) "Connect Prowlarr" else "Prowlarr Connection") {
            ProwlarrConnectPage(deps, existing, onDismiss = { navigator.pop() })
        },
    )
}
