package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/// Status badge for an integration card title.
///
/// `service` is the integration name ("This service") used in the explanation
/// attached to the two Prowlarr gap states (`NeedsProwlarr`, `ProwlarrOffline`).
@Composable
fun ArrBadge(state: ArrBadgeState, service: String = "This service") {
    val colors = Mac.colors
    when (state) {
        ArrBadgeState.NotConnected -> IntegrationStatusBadge(
            text = "Not connected",
            indicator = IntegrationBadgeIndicator.Dot(colors.secondaryText.copy(alpha = 0.6f)),
            tint = colors.secondaryText,
        )
        ArrBadgeState.Testing -> IntegrationStatusBadge(
            text = "Testing",
            indicator = IntegrationBadgeIndicator.Spinner,
            tint = colors.secondaryText,
        )
        ArrBadgeState.Connected -> IntegrationStatusBadge(
            text = "Connected",
            indicator = IntegrationBadgeIndicator.Dot(colors.iconSuccess),
            tint = colors.iconSuccess,
        )
        ArrBadgeState.NeedsAttention -> IntegrationStatusBadge(
            text = "Needs attention",
            indicator = IntegrationBadgeIndicator.Dot(colors.iconWarning),
            tint = colors.iconWarning,
        )
        ArrBadgeState.Unreachable -> IntegrationStatusBadge(
            text = "Unreachable",
            indicator = IntegrationBadgeIndicator.Dot(colors.iconError),
            tint = colors.iconError,
        )
        ArrBadgeState.NeedsProwlarr -> IntegrationStatusBadge(
            text = "Needs Prowlarr",
            indicator = IntegrationBadgeIndicator.Dot(colors.iconWarning),
            tint = colors.iconWarning,
            tooltip = "$service is connected, but it has no sources yet. " +
                "It gets them from Prowlarr, so it is not finished until Prowlarr is set up below.",
        )
        ArrBadgeState.ProwlarrOffline -> IntegrationStatusBadge(
            text = "Prowlarr offline",
            indicator = IntegrationBadgeIndicator.Dot(colors.iconWarning),
            tint = colors.iconWarning,
            tooltip = "$service is connected, but Prowlarr is not responding. " +
                "$service gets its sources from Prowlarr, so it has none until Prowlarr is back.",
        )
    }
}

/**
 * Inline notice under a connected service whose sources depend on Prowlarr. Both branches invoke
 * the same onShowProwlarr callback; only the wording, button label and emphasis differ.
 */
@Composable
fun ProwlarrGapNotice(
    service: String,
    gap: ProwlarrGap,
    onShowProwlarr: () -> Unit,
) {
    // Any gap other than Missing is treated as Prowlarr being unreachable. A new ProwlarrGap value
    // would silently get the offline wording.
    val missing = gap == ProwlarrGap.Missing
    // Missing is a setup step still to do, so it gets warning emphasis. An unresponsive Prowlarr
    // is a failure and gets error emphasis.
    val emphasis = if (missing) IntegrationContentRowStyle.Warning else IntegrationContentRowStyle.Error
    IntegrationContentRow(style = emphasis) {
        ProwlarrGapNoticeContent(missing, service, onShowProwlarr)
    }
}

/// `true` when the server responds to a connection test. Demo mode is a hard
/// short-circuit: no network, so a configured demo card is always live. A 5s
/// timeout caps the time we wait on a dead host so the card doesn't hang.
/// Timeouts and other errors count as offline; cancellation is rethrown.
internal suspend fun arrServerOnline(
    service: MediaServerServiceBase,
    connectionId: String,
    serverURL: String,
    isDemoMode: Boolean,
): Boolean {
    if (isDemoMode) return true
    // The getAPIKey lookup sits inside the try, so a failure reading the key also reports offline
    // rather than throwing.
    return try {
        val apiKey = service.getAPIKey(connectionId)
        withTimeout(5_000L) { service.testConnection(serverURL, apiKey) }
    } catch (e: TimeoutCancellationException) {
        // The TimeoutCancellationException catch must stay above the CancellationException one. A
        // timeout is a subclass of it and would otherwise be rethrown instead of reporting
        // offline.
        false
    } catch (ce: CancellationException) {
        // Genuine cancellation of the caller's coroutine propagates, so leaving the screen is
        // never recorded as the server being offline.
        throw ce
    } catch (e: Exception) {
        false
    }
}

/**
 * onShowProwlarr defaults to a no-op lambda rather than null.
 */
@Composable
public fun RadarrIntegrationCard(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    onConnect: (RadarrConnection?) -> Unit,
    prowlarrGap: ProwlarrGap? = null,
    onShowProwlarr: () -> Unit = { },
) {
    val radarr = deps.radarr
    // Null when no Radarr connection is stored. Otherwise the card gets only the id, server URL
    // and configured flag.
    val connection = deps.connections.radarr?.let { conn ->
        ArrCardConnection(
            id = conn.id,
            serverURL = conn.serverURL,
            isFullyConfigured = conn.isFullyConfigured,
        )
    }
    // onConnect receives the stored Radarr connection, which may be null. The settings detail page
    // reuses this card's deps and navigator.
    ArrServiceCard(
        deps = deps,
        service = radarr,
        connection = connection,
        copy = ArrCardCopy(
            service = "Radarr",
            notConnected = "Radarr is a movie collection manager. Connect your server to manage quality profiles and organize your movies.",
            connected = "Radarr is the movie collection manager for what you add in ZallaVel.",
            learnMoreURL = "https://radarr.video",
            glyph = IntegrationGlyphs.filmStackFill,
            brand = IntegrationBrandColors.radarr,
        ),
        prowlarrGap = prowlarrGap,
        onShowProwlarr = onShowProwlarr,
        onAdd = { onConnect(deps.connections.radarr) },
        onRetryConnect = { onConnect(deps.connections.radarr) },
        onSettings = {
            navigator.push(SettingsPage("Radarr") { RadarrSettingsContent(deps, navigator) })
        },
        onDisconnect = { id -> disconnectRadarr(deps, id) },
    )
}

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
    // connection current at that moment rather than the one captured here.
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
            service = "Sonarr",
            notConnected = "Sonarr is a TV show collection manager. Connect your " +
                "server to manage quality profiles and organize your series.",
            connected = "Sonarr is the TV show collection manager for what you add " +
                "in ZallaVel.",
            learnMoreURL = "https://sonarr.tv",
            glyph = IntegrationGlyphs.tvFill,
            brand = IntegrationBrandColors.sonarr,
        ),
        prowlarrGap = prowlarrGap,
        onShowProwlarr = onShowProwlarr,
        onAdd = { onConnect(deps.connections.sonarr) },
        onRetryConnect = { onConnect(deps.connections.sonarr) },
        onSettings = {
            navigator.push(SettingsPage("Sonarr", content = { SonarrSettingsContent(deps, navigator) }))
        },
        onDisconnect = { id -> disconnectSonarr(deps, id) },
    )
}

@Composable
private fun ArrServiceCard(
    deps: ArrUiDeps,
    service: MediaServerServiceBase,
    connection: ArrCardConnection?,
    copy: ArrCardCopy,
    prowlarrGap: ProwlarrGap?,
    onShowProwlarr: () -> Unit,
    onRetryConnect: () -> Unit,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onDisconnect: (String) -> Unit,
) {
    /** `null` = testing, `true` = reachable. */
    val serverOnline = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // The polling loop below is started once and never restarted, so it reads the connection
    // through this holder to see the current value instead of the one from first composition.
    val latestConnection = rememberUpdatedState(connection)

    // Poll the server status every five seconds for as long as the card is shown.
    LaunchedEffect(Unit) {
        while (true) {
            checkArrServiceStatus(service, deps, latestConnection, serverOnline)
            delay(5_000)
        }
    }

    // The first match wins, so an unreachable server hides NeedsAttention and any Prowlarr gap
    // badge.
    val badgeState = when {
        connection == null -> ArrBadgeState.NotConnected
        serverOnline.value == null -> ArrBadgeState.Testing
        serverOnline.value == false -> ArrBadgeState.Unreachable
        !connection.isFullyConfigured -> ArrBadgeState.NeedsAttention
        prowlarrGap != null -> prowlarrGap.badgeState
        else -> ArrBadgeState.Connected
    }

    IntegrationCard {
        ArrServiceCardContent(
            copy, badgeState, connection, onAdd, prowlarrGap, onShowProwlarr, scope, latestConnection,
            service, deps, onRetryConnect, onDisconnect, serverOnline, onSettings,
        )
    }
}

@Composable
private fun TestingOrConnectedIcon(state: ArrBadgeState) {
    // Any state except Testing and NeedsAttention, including Unreachable and NotConnected, shows
    // the success checkmark.
    when (state) {
        ArrBadgeState.Testing -> Box(
            Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.Center,
        ) {
            IntegrationSpinner()
        }
        ArrBadgeState.NeedsAttention -> IntegrationLeadIcon(
            glyph = MacGlyphs.exclamationTriangleFill,
            style = IntegrationLeadIconStyle.Warning,
        )
        else -> IntegrationLeadIcon(
            glyph = IntegrationGlyphs.checkmarkCircleFill,
            style = IntegrationLeadIconStyle.Success,
        )
    }
}

@Composable
private fun DisconnectButton(onClick: () -> Unit) {
    IntegrationDestructiveButton(
        title = "Disconnect",
        onClick = onClick,
    )
}

@Composable
private fun NoServerRow(
    onAdd: () -> Unit,
) {
    IntegrationContentRow(style = IntegrationContentRowStyle.Empty) {
        EmptyRowText("No server connected yet")
        // Fixed gap keeps the button off the text.
        Spacer(Modifier.width(12.dp))
        IntegrationPrimaryButton(
            title = "Add server",
            onClick = onAdd,
        )
    }
}

/**
 * Declared on RowScope because Modifier.weight exists only inside a Row; weight 1f gives the text
 * the leftover width, so long text wraps rather than pushing the button out.
 */
@Composable
private fun RowScope.EmptyRowText(
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        style = MacType.body,
        color = Mac.colors.secondaryText,
    )
}

@Composable
public fun ProwlarrIntegrationCard(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    onConnect: (ProwlarrConnection?) -> Unit,
    serverOnline: Boolean?,
    onServerOnlineChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier,
    waitingOn: List<String> = emptyList(),
    highlight: Boolean = false,
    appLinker: ProwlarrAppLinker? = null,
) {
    val connection = deps.connections.prowlarr
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val uriHandler = androidx.compose.ui.platform.LocalUriHandler.current
    // Per-app sync statuses; a null linker leaves the map empty.
    // The status flow is constant for a given linker; remember it so it is not re-created per recomposition.
    val statusesFlow = androidx.compose.runtime.remember(appLinker) {
        // The fallback flow is built inside remember, so a null linker gets one stable empty-map
        // flow rather than a new one on each recomposition.
        appLinker?.statuses ?: kotlinx.coroutines.flow.MutableStateFlow(
            emptyMap<String, ProwlarrAppLinker.Status>(),
        )
    }
    val appStatuses by statusesFlow.collectAsState()
    // The poll observes connection changes via this snapshot without restarting on every save.
    val latest = androidx.compose.runtime.rememberUpdatedState(connection)

    // Re-check the server every five seconds so the status badge reflects Prowlarr's actual
    // reachability, not just our stored form.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs until the card leaves composition; cancellation lands at the delay.
        while (true) {
            checkProwlarrStatus(onServerOnlineChange, deps, latest)
            kotlinx.coroutines.delay(5_000)
        }
    }
    // Linked apps and per-app link problems both derive from the live status flow.
    val linkedApps = listOf("Radarr", "Sonarr").filter { appStatuses[it] == ProwlarrAppLinker.Status.Linked }
    // Only set once at least one app is linked.
    val linkedSummary = linkedApps.takeIf { it.isNotEmpty() }?.joinToString(" and ")?.let { "Sending sources to $it" }
    // Apps with no status entry, or with Linked, yield no problem line.
    val linkProblems = listOf("Radarr", "Sonarr").mapNotNull { app ->
        when (val s = appStatuses[app]) {
            ProwlarrAppLinker.Status.SyncDisabled ->
                app to "Turn on sync for $app in Prowlarr's Apps settings, then retry."
            is ProwlarrAppLinker.Status.Failed -> app to s.message
            else -> null
        }
    }
    // Badge: Testing until the first status arrives, Unreachable when the server is offline,
    // Needs Attention when an app has a link problem, else Connected.
    val badgeState =
        when {
            // Order matters: a missing connection wins over any stale serverOnline value, and
            // serverOnline is checked before link problems.
            connection == null -> ArrBadgeState.NotConnected
            // Null means no status check has reported yet.
            serverOnline == null -> ArrBadgeState.Testing
            serverOnline == false -> ArrBadgeState.Unreachable
            linkProblems.isEmpty() -> ArrBadgeState.Connected
            else -> ArrBadgeState.NeedsAttention
        }
    // Prowlarr's own Applications settings page.
    val prowlarrAppsPage =
        connection?.serverURL?.trimEnd('/')?.let { "$it/settings/applications" }
    // Auto-reconcile: when the server is online and an app has a link problem, ask the linker to reconcile.
    androidx.compose.runtime.LaunchedEffect(serverOnline) {
        // Keyed only on serverOnline, so this fires when the online state changes, not when a new
        // link problem appears while the server stays online.
        if (serverOnline == true && linkProblems.isNotEmpty()) appLinker?.reconcile()
    }
    // Brand-accent ring shown while highlighted; fades over 1.2s, or snaps under reduce motion.
    val reduceMotion = LocalReduceMotion.current
    val highlightAlpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (highlight) 1f else 0f,
        animationSpec = if (reduceMotion) androidx.compose.animation.core.snap() else androidx.compose.animation.core.tween(1200),
        label = "prowlarrHighlight",
    )
    // The wrapper lets the highlight ring take the card's size without changing the layout.
    androidx.compose.foundation.layout.Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
    IntegrationCard {
        ProwlarrCardContent(
            badgeState, connection, waitingOn, onConnect, scope, latest, onServerOnlineChange, deps,
            linkedSummary, serverOnline, navigator, linkProblems, prowlarrAppsPage, uriHandler,
            appLinker ?: deps.appLinker,
        )
    }
    // Declared after the card so the ring draws on top; at alpha 0 it is invisible.
    Box(
        Modifier.matchParentSize()
            .alpha(highlightAlpha)
            .border(
                MacTokens.Border.thick,
                IntegrationBrandColors.prowlarr,
                RoundedCornerShape(MacTokens.Corner.lg),
            ),
    )
    }
}

/**
 * The status has three states: true is online, false is offline, and null is unknown (no check
 * yet, or just disconnected).
 */
private fun getServerOnline(serverOnline: MutableState<Boolean?>): Boolean? {
    return serverOnline.value
}

private fun setServerOnline(serverOnline: MutableState<Boolean?>, value: Boolean?) {
    serverOnline.value = value
}

private fun getLatestArrConnection(latest: State<ArrCardConnection?>): ArrCardConnection? {
    return latest.value
}

/**
 * Re-checks the current Arr connection and stores the result in [serverOnline].
 * Does nothing while no connection is saved.
 */
internal suspend fun checkArrServiceStatus(
    service: MediaServerServiceBase,
    deps: ArrUiDeps,
    latest: State<ArrCardConnection?>,
    serverOnline: MutableState<Boolean?>,
) {
    // The connection is read from the State when the check runs, so a launched check uses
    // whichever connection is saved by then rather than one captured earlier.
    val current = getLatestArrConnection(latest) ?: return
    setServerOnline(
        serverOnline,
        arrServerOnline(service, current.id, current.serverURL, deps.settings.isDemoMode),
    )
}

/** Disconnects the Arr service and resets its status to unknown. */
private fun disconnectArrService(
    onDisconnect: (String) -> Unit,
    serverOnline: MutableState<Boolean?>,
    id: String,
) {
    onDisconnect(id)
    // Null means unknown rather than offline. It is reset after onDisconnect so the card shows no
    // status from the removed connection.
    setServerOnline(serverOnline, null)
}

private fun getProwlarrStatuses(
    statuses: State<Map<String, ProwlarrAppLinker.Status>>,
): Map<String, ProwlarrAppLinker.Status> {
    return statuses.value
}

private fun getLatestProwlarrConnection(latest: State<ProwlarrConnection?>): ProwlarrConnection? {
    return latest.value
}

/**
 * Re-checks the current Prowlarr connection and reports the result through
 * [onServerOnlineChange]. Does nothing while no connection is saved.
 */
internal suspend fun checkProwlarrStatus(
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    latest: State<ProwlarrConnection?>,
) {
    val current = getLatestProwlarrConnection(latest) ?: return
    onServerOnlineChange(
        arrServerOnline(deps.prowlarr, current.id, current.serverURL, deps.settings.isDemoMode),
    )
}

/** Removes the Prowlarr key and saved connection, and resets its status to unknown. */
private fun disconnectProwlarr(
    deps: ArrUiDeps,
    onServerOnlineChange: (Boolean?) -> Unit,
    current: ProwlarrConnection,
) {
    // The key is removed under the connection's own id before the saved connection is cleared,
    // then the status goes back to null (unknown).
    deps.prowlarr.deleteAPIKey(current.id)
    deps.connections.saveProwlarr(null)
    onServerOnlineChange(null)
}

private fun getHighlightAlpha(highlightAlpha: State<Float>): Float {
    return highlightAlpha.value
}

/**
 * Row content of the Prowlarr gap notice: a missing Prowlarr gets a warning and a
 * set-up prompt, an unreachable one gets an error and a link to its card.
 */
@Composable
private fun RowScope.ProwlarrGapNoticeContent(
    missing: Boolean,
    service: String,
    onShowProwlarr: () -> Unit,
) {
    // The same glyph is used for both cases. Only the style tells a missing Prowlarr (warning)
    // from an unresponsive one (error).
    IntegrationLeadIcon(
        MacGlyphs.exclamationTriangleFill,
        if (missing) IntegrationLeadIconStyle.Warning else IntegrationLeadIconStyle.Error,
    )
    IntegrationIdentBlock(
        if (missing) "$service has no sources yet" else "Prowlarr isn't responding",
        if (missing) "It gets them from Prowlarr, set up below." else "$service has no sources until it's back.",
        Modifier.weight(1f),
    )
    IntegrationCompactButton(
        onShowProwlarr,
        if (missing) "Set up Prowlarr" else "View Prowlarr",
        IntegrationGlyphs.arrowDown,
    )
}

@Composable
private fun RadarrSettingsContent(deps: ArrUiDeps, navigator: SettingsPaneNavigator) {
    RadarrSettingsPage(deps, navigator)
}

private fun disconnectRadarr(deps: ArrUiDeps, id: String) {
    // Deletes the stored key for this id, then clears the saved Radarr connection.
    deps.radarr.deleteAPIKey(id)
    deps.connections.saveRadarr(null)
}

@Composable
private fun SonarrSettingsContent(deps: ArrUiDeps, navigator: SettingsPaneNavigator) {
    SonarrSettingsPage(deps, navigator)
}

private fun disconnectSonarr(deps: ArrUiDeps, id: String) {
    deps.sonarr.deleteAPIKey(id)
    deps.connections.saveSonarr(null)
}

@Composable
private fun ArrServiceCardBadge(badgeState: ArrBadgeState, copy: ArrCardCopy) {
    ArrBadge(badgeState, copy.service)
}

private fun onArrServiceCardDisconnect(
    connection: ArrCardConnection,
    onDisconnect: (String) -> Unit,
    serverOnline: MutableState<Boolean?>,
) {
    disconnectArrService(onDisconnect, serverOnline, connection.id)
}

// Card body of ArrServiceCard: header, description, one row for the connection state
// (or the no-server row), an optional Prowlarr notice and the learn-more footer.
@Composable
private fun ColumnScope.ArrServiceCardContent(
    copy: ArrCardCopy,
    badgeState: ArrBadgeState,
    connection: ArrCardConnection?,
    onAdd: () -> Unit,
    prowlarrGap: ProwlarrGap?,
    onShowProwlarr: () -> Unit,
    scope: CoroutineScope,
    latest: State<ArrCardConnection?>,
    service: MediaServerServiceBase,
    deps: ArrUiDeps,
    onRetryConnect: () -> Unit,
    onDisconnect: (String) -> Unit,
    serverOnline: MutableState<Boolean?>,
    onSettings: () -> Unit,
) {
    IntegrationCardHeader(title = copy.service, glyph = copy.glyph, brand = copy.brand) {
        ArrServiceCardBadge(badgeState = badgeState, copy = copy)
    }
    // Only NotConnected gets the not-connected copy. Every other state, including Unreachable and
    // NeedsAttention, shows the connected text.
    IntegrationCardDescription(
        if (badgeState == ArrBadgeState.NotConnected) copy.notConnected else copy.connected,
    )
    // The row depends on both the connection and the badge state. A null connection always gets
    // the add-server row, whatever the badge state is.
    connection?.let { conn ->
        when (badgeState) {
            ArrBadgeState.NeedsAttention ->
                IntegrationContentRow(style = IntegrationContentRowStyle.Warning) {
                    IntegrationLeadIcon(glyph = MacGlyphs.exclamationTriangleFill, style = IntegrationLeadIconStyle.Warning)
                    // weight(1f) lets the identity block take the remaining width, which pushes
                    // the buttons to the row's end edge.
                    IntegrationIdentBlock(
                        title = conn.serverURL,
                        subtitle = "No root folder set",
                        modifier = Modifier.weight(1f),
                        titleIsMonospace = true,
                    )
                    SolidButton(
                        label = "Fix setup",
                        onClick = onSettings,
                        size = SolidButtonSize.Compact,
                    )
                    DisconnectButton(
                        onClick = { disconnectArrService(onDisconnect, serverOnline, conn.id) },
                    )
                }
            ArrBadgeState.Unreachable ->
                IntegrationContentRow(style = IntegrationContentRowStyle.Error) {
                    IntegrationLeadIcon(glyph = MacGlyphs.exclamationTriangleFill, style = IntegrationLeadIconStyle.Error)
                    IntegrationIdentBlock(
                        title = conn.serverURL,
                        subtitle = "Connection refused \u00b7 retried 3 times",
                        modifier = Modifier.weight(1f),
                        titleIsMonospace = true,
                    )
                    // The retry coroutine runs on the caller's scope and receives the latest state
                    // holder rather than the captured conn. It can therefore read whatever
                    // connection is current when it runs.
                    SolidButton(
                        label = "Retry",
                        onClick = {
                            scope.launch { checkArrServiceStatus(service, deps, latest, serverOnline) }
                        },
                        size = SolidButtonSize.Compact,
                    )
                    IntegrationCompactButton(
                        onClick = onRetryConnect,
                        leading = MacGlyphs.gearshape,
                        title = "Settings",
                    )
                    DisconnectButton(
                        onClick = { onArrServiceCardDisconnect(conn, onDisconnect, serverOnline) },
                    )
                }
            else ->
                IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
                    TestingOrConnectedIcon(badgeState)
                    // The else branch covers every state except NeedsAttention and Unreachable.
                    // The host is shown with no subtitle, and the lead icon varies with
                    // badgeState.
                    IntegrationIdentBlock(
                        title = conn.serverURL,
                        subtitle = null,
                        modifier = Modifier.weight(1f),
                        titleIsMonospace = true,
                    )
                    IntegrationCompactButton(
                        onClick = onSettings,
                        leading = MacGlyphs.gearshape,
                        title = "Settings",
                    )
                    DisconnectButton(
                        onClick = { disconnectArrService(onDisconnect, serverOnline, conn.id) },
                    )
                }
        }
    } ?: NoServerRow(onAdd)
    // The Prowlarr notice is tied to one badge state. It appears only while the card's current
    // state equals gap.badgeState, so it hides when the state changes.
    prowlarrGap?.let { gap ->
        if (badgeState == gap.badgeState) {
            ProwlarrGapNotice(service = copy.service, gap = gap, onShowProwlarr = onShowProwlarr)
        }
    }
    // The footer is shown in every state, including when no server is connected.
    IntegrationCardFooter(learnMoreText = "Learn more about ${copy.service}", learnMoreURL = copy.learnMoreURL)
}

// Row content shown by NoServerRow when no server is configured.
@Composable
private fun RowScope.NoServerRowContent(onAdd: () -> Unit) {
    IntegrationLeadIcon(glyph = MacGlyphs.infoCircle, style = IntegrationLeadIconStyle.Normal)
    EmptyRowText("No server connected")
    SolidButton(
        label = "Add server",
        onClick = onAdd,
        kind = SolidButtonKind.Prominent,
        size = SolidButtonSize.Compact,
    )
}

@Composable
private fun ProwlarrBadgeContent(badgeState: ArrBadgeState) {
    ArrBadge(badgeState)
}

@Composable
private fun RowScope.ProwlarrConnectedContent(
    connection: ProwlarrConnection,
    scope: CoroutineScope,
    latest: State<ProwlarrConnection?>,
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    onConnect: (ProwlarrConnection?) -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
    IntegrationIdentBlock(connection.serverURL, "Connection refused · retried 3 times", Modifier.weight(1f), titleIsMonospace = true)
    SolidButton(
        label = "Retry",
        onClick = { scope.launch { checkProwlarrStatus(onServerOnlineChange, deps, latest) } },
        size = SolidButtonSize.Compact,
    )
    IntegrationCompactButton(
        title = "Settings",
        leading = MacGlyphs.gearshape,
        onClick = { onConnect(connection) },
    )
    DisconnectButton { disconnectProwlarr(deps, onServerOnlineChange, connection) }
}

@Composable
private fun RowScope.ProwlarrLinkedContent(
    badgeState: ArrBadgeState,
    connection: ProwlarrConnection,
    linkedSummary: String?,
    serverOnline: Boolean?,
    navigator: SettingsPaneNavigator,
    deps: ArrUiDeps,
    onConnect: (ProwlarrConnection?) -> Unit,
    onServerOnlineChange: (Boolean?) -> Unit,
) {
    TestingOrConnectedIcon(badgeState)
    IntegrationIdentBlock(connection.serverURL, linkedSummary, Modifier.weight(1f), titleIsMonospace = true)
    // Manage Sources appears only when the server is known to be online. Both false and null (not
    // yet known) hide it.
    if (serverOnline == true) {
        SolidButton(
            label = "Manage Sources",
            size = SolidButtonSize.Compact,
            onClick = {
                navigator.push(
                    SettingsPage(
                        title = "Indexer Browser",
                        content = {
                            val still = deps.connections.prowlarr
                            if (still != null) {
                                // This re-reads the connection each time the pushed page composes,
                                // rather than using the one captured at push time. If the
                                // connection was removed meanwhile, the page renders nothing.
                                ProwlarrIndexerBrowser(
                                    deps = deps,
                                    connection = still,
                                    onBack = null,
                                    onDismiss = { navigator.pop() },
                                )
                            }
                        },
                    ),
                )
            },
        )
    }
    IntegrationCompactButton(
        title = "Settings",
        leading = MacGlyphs.gearshape,
        onClick = { onConnect(connection) },
    )
    DisconnectButton { disconnectProwlarr(deps, onServerOnlineChange, connection) }
}

@Composable
private fun RowScope.ProwlarrWaitingContent(
    waitingOn: List<String>,
    onConnect: (ProwlarrConnection?) -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.infoCircle, IntegrationLeadIconStyle.Normal)
    // waitingOn must hold at least one name because index 0 is read unguarded. Exactly two names
    // give the plural wording; any other count shows only the first name.
    IntegrationIdentBlock(
        if (waitingOn.size == 2) "${waitingOn[0]} and ${waitingOn[1]} are waiting on this"
        else "${waitingOn[0]} is waiting on this",
        "Add your Prowlarr server to give ${if (waitingOn.size == 2) "them" else "it"} sources.",
        Modifier.weight(1f),
    )
    // Passing null asks for a new connection, whereas Settings passes the existing one.
    SolidButton(
        label = "Add server",
        kind = SolidButtonKind.Prominent,
        size = SolidButtonSize.Compact,
        onClick = { onConnect(null) },
    )
}

@Composable
private fun ProwlarrProblemRow(
    service: String,
    detail: String,
    prowlarrAppsPage: String?,
    uriHandler: UriHandler,
    scope: CoroutineScope,
    appLinker: ProwlarrAppLinker,
    row: RowScope,
) {
    IntegrationLeadIcon(glyph = MacGlyphs.exclamationTriangleFill, style = IntegrationLeadIconStyle.Warning)
    // The weight lets the title block take the spare width, so the buttons sit at the trailing
    // edge.
    IntegrationIdentBlock(title = "$service isn't getting sources", subtitle = detail, modifier = row.run { Modifier.weight(1f) })
    // Without a known apps-page URL there is nowhere to send the user, so only Retry is offered.
    if (prowlarrAppsPage != null) {
        // A failure to open the URI is caught and dropped, so a missing handler does not crash the
        // card. The block ends in Unit to match the () -> Unit callback type.
        val openPage = remember(row, uriHandler, prowlarrAppsPage) { { row.runCatching { uriHandler.openUri(prowlarrAppsPage) }; Unit } }
        SolidButton(label = "Open Prowlarr", onClick = openPage, size = SolidButtonSize.Compact)
    }
    // Retry starts linking in the given scope and does not wait for the outcome; the remembered
    // lambda is rebuilt only when the scope or linker changes.
    val retry = remember(scope, appLinker) { { scope.launch { appLinker.reconcile() }; Unit } }
    IntegrationCompactButton(title = "Retry", onClick = retry, contentDescription = "Retry $service")
}

@Composable
private fun ColumnScope.ProwlarrCardContent(
    badgeState: ArrBadgeState,
    connection: ProwlarrConnection?,
    waitingOn: List<String>,
    onConnect: (ProwlarrConnection?) -> Unit,
    scope: CoroutineScope,
    latestOnline: State<ProwlarrConnection?>,
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    linkedSummary: String?,
    serverOnline: Boolean?,
    navigator: SettingsPaneNavigator,
    linkProblems: List<Pair<String, String>>,
    prowlarrAppsPage: String?,
    uriHandler: UriHandler,
    appLinker: ProwlarrAppLinker,
) {
    IntegrationCardHeader(
        title = "Prowlarr",
        glyph = IntegrationGlyphs.magnifyingglassCircleFill,
        brand = IntegrationBrandColors.prowlarr,
    ) {
        ProwlarrBadgeContent(badgeState)
    }
    IntegrationCardDescription(
        if (badgeState == ArrBadgeState.NotConnected) {
            "Prowlarr gives Radarr and Sonarr the sources where they look for releases. Connect your server to manage " +
                "them."
        } else {
            "Prowlarr gives Radarr and Sonarr the sources where they look for releases."
        },
    )
    // Unreachable is tested before the general connected case; swapping the two branches would
    // render an unreachable server as a filled row.
    if (connection != null && badgeState == ArrBadgeState.Unreachable) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Error) {
            ProwlarrConnectedContent(connection, scope, latestOnline, onServerOnlineChange, deps, onConnect)
        }
    } else if (connection != null) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
            ProwlarrLinkedContent(
                badgeState,
                connection,
                linkedSummary,
                serverOnline,
                navigator,
                deps,
                onConnect,
                onServerOnlineChange,
            )
        }
    } else if (waitingOn.isNotEmpty()) {
        IntegrationContentRow(
            style = IntegrationContentRowStyle.Needed(IntegrationBrandColors.prowlarr),
        ) {
            ProwlarrWaitingContent(waitingOn, onConnect)
        }
    } else {
        // With no connection and nothing waiting, the add action calls onConnect with null.
        val onAdd = remember(onConnect) { { onConnect(null); Unit } }
        NoServerRow(onAdd)
    }
    // One row per service with a link problem.
    if (badgeState == ArrBadgeState.NeedsAttention) {
        Column {
            linkProblems.forEachIndexed { index, (service, detail) ->
                if (index > 0) SettingsRowDivider()
                IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
                    ProwlarrProblemRow(service, detail, prowlarrAppsPage, uriHandler, scope, appLinker, this)
                }
            }
        }
    }
    IntegrationCardFooter("Learn more about Prowlarr", "https://prowlarr.com")
}
