package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ProwlarrBadgeContent(badgeState: ArrBadgeState) {
    ArrBadge(badgeState)
}

@Composable
private fun RowScope.ProwlarrConnectedContent(
    connection: ProwlarrConnection,
    scope: CoroutineScope,
    latest: State<ProwlarrCardState>,
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    onConnect: (ProwlarrConnection?) -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
    IntegrationIdentBlock(connection.serverURL, "Connection refused · retried 3 times", Modifier.weight(1f), required = true)
    SolidButton(
        title = "Retry",
        onAction = { scope.launch { RetryConnectionAction(onServerOnlineChange, deps, latest) } },
        size = SolidButtonSize.Compact,
    )
    IntegrationCompactButton(
        title = "Settings",
        icon = MacGlyphs.gearshape,
        onClick = { onConnect(connection) },
    )
    DisconnectButton { disconnect(deps, onServerOnlineChange, connection) }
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
    IntegrationIdentBlock(connection.serverURL, linkedSummary, Modifier.weight(1f), required = true)
    // Manage Sources appears only when the server is known to be online. Both false and null (not
    // yet known) hide it.
    if (serverOnline == true) {
        SolidButton(
            title = "Manage Sources",
            size = SolidButtonSize.Compact,
            onAction = {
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
                                    conn = still,
                                    onLinked = null,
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
        icon = MacGlyphs.gearshape,
        onClick = { onConnect(connection) },
    )
    DisconnectButton { disconnect(deps, onServerOnlineChange, connection) }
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
        title = "Add server",
        kind = SolidButtonKind.Prominent,
        size = SolidButtonSize.Compact,
        onAction = { onConnect(null) },
    )
}
