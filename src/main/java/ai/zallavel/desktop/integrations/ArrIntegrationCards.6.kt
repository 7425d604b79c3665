package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch

@Composable
public fun ProwlarrIntegrationCard(
    deps: ArrUiDeps,
    navigator: SettingsPaneNavigator,
    onConnect: (ProwlarrConnection) -> Unit,
    serverOnline: Boolean?,
    onServerOnlineChange: (Boolean) -> Unit,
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

    suspend fun checkProwlarrStatus() {
        // Read through the updated-state holder because the polling loop below starts once and
        // would otherwise keep the connection captured on first composition.
        val conn = latest.value
        // Online needs all three checks; `&&` short-circuits, so the health summary is queried
        // only for a non-null, vault-eligible connection.
        onServerOnlineChange(conn != null && deps.credentialVaultEligible(conn) && deps.healthSummary("prowlarr").isReady)
    }

    // Re-check the server every five seconds so the status badge reflects Prowlarr's actual
    // reachability, not just our stored form.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs until the card leaves composition; cancellation lands at the delay.
        while (true) {
            checkProwlarrStatus()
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
        ArrStatusBadge(state = badgeState)
        // Readable connected-apps list: the per-app sync flags as prose, not green/red tick chips.
        if (linkedSummary != null) {
            Text(
                text = linkedSummary,
                color = MacTokens.Accent.successFor(androidx.compose.foundation.isSystemInDarkTheme()),
                style = MacTokens.Typography.body,
            )
        }
        // Prowlarr connects to its Radarr/Sonarr, so it waits on whichever of those isn't connected yet.
        if (waitingOn.isNotEmpty()) {
            // For example, ["Radarr"] gives "…connect to Radarr automatically once it is
            // connected."
            Text(
                "Prowlarr will connect to ${waitingOn.joinToString(" and ")} automatically once " +
                    "${if (waitingOn.size == 1) "it is" else "they're"} connected.",
                color = MacTokens.Colors.textSecondary,
                style = MacTokens.Typography.body,
            )
        }
        IntegrationActions(
            primaryLabel = if (connection == null) "Connect Prowlarr" else "Edit",
            onPrimary = {
                if (connection == null) {
                    // A new connection starts at the placeholder URL, which keeps the link actions
                    // disabled until a real server URL replaces it.
                    onConnect(ProwlarrConnection(serverURL = ApplyArrTopology.LOCALHOST_PLACEHOLDER))
                } else {
                    // An existing connection is edited in the hub pane; onConnect is only for the
                    // first connect.
                    navigator.openHubPane(connection)
                }
            },
            configureLabel = if (connection != null) "Configure indexers & apps" else null,
            onConfigure = { navigator.openHubPane(connection) },
            onOpenIndexers = { navigator.openHubPane(connection) },
            indexersEnabled = true,
            // Link Radarr/Sonarr through the app linker; needs a saved connection.
            onLinkApps = {
                if (connection != null) scope.launch { appLinker?.applyAll(connection) }
            },
            linkAppsEnabled = connection?.isSaveReady == true && connection.serverURL != ApplyArrTopology.LOCALHOST_PLACEHOLDER,
            filesEnabled = true,
            // Open Prowlarr's Applications page so the user can turn on sync there.
            onOpenAppSync = { prowlarrAppsPage?.let(uriHandler::openUri) },
            connectLabel = "Connect Prowlarr",
            editLabel = "Edit Prowlarr settings",
            configureAccessibilityLabel = "Configure indexers & apps",
            openIndexersAccessibilityLabel = "Open indexer list",
            openSettingsAccessibilityLabel = "Open Prowlarr settings",
            openLogsAccessibilityLabel = "Open Prowlarr logs",
        )
        if (linkProblems.isNotEmpty()) {
            // One line per app with a link problem and its fix.
            OnDiskFilesActionPanel(
                title = "Connection needed",
                problems = linkProblems.map { (app, fix) ->
                    "Prowlarr → $app is not syncing: $fix"
                },
                fixHint = "",
                onOpenSourceSettings = { prowlarrAppsPage?.let(uriHandler::openUri) },
                onRefresh = { scope.launch { appLinker?.applyAll(connection ?: return@launch) } },
                actionDisabled = connection?.isSaveReady != true || connection.serverURL == ApplyArrTopology.LOCALHOST_PLACEHOLDER,
            )
        }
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
