package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    serverOnline: MutableState<Boolean>,
    onSettings: () -> Unit,
) {
    IntegrationCardHeader(name = copy.service, glyph = copy.glyph, brand = copy.brand) {
        arrServiceCardHeaderContent(badgeState = badgeState, copy = copy)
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
                        host = conn.serverURL,
                        subtitle = "No root folder set",
                        modifier = Modifier.weight(1f),
                        monospaceSubtitle = true,
                    )
                    SolidButton(
                        label = "Fix setup",
                        onClick = onSettings,
                        size = SolidButtonSize.Compact,
                    )
                    DisconnectButton(
                        onClick = { arrServiceCardDisconnect(onDisconnect, serverOnline, conn.id) },
                    )
                }
            ArrBadgeState.Unreachable ->
                IntegrationContentRow(style = IntegrationContentRowStyle.Error) {
                    IntegrationLeadIcon(glyph = MacGlyphs.exclamationTriangleFill, style = IntegrationLeadIconStyle.Error)
                    IntegrationIdentBlock(
                        host = conn.serverURL,
                        subtitle = "Connection refused \u00b7 retried 3 times",
                        modifier = Modifier.weight(1f),
                        monospaceSubtitle = true,
                    )
                    // The retry coroutine runs on the caller's scope and receives the latest state
                    // holder rather than the captured conn. It can therefore read whatever
                    // connection is current when it runs.
                    SolidButton(
                        label = "Retry",
                        onClick = {
                            scope.launch { arrServiceCardRetryConnection(service, deps, latest, serverOnline) }
                        },
                        size = SolidButtonSize.Compact,
                    )
                    IntegrationCompactButton(
                        onClick = onRetryConnect,
                        leadingGlyph = MacGlyphs.gearshape,
                        label = "Settings",
                    )
                    DisconnectButton(
                        onClick = { arrServiceCardDisconnectAction(conn, onDisconnect, serverOnline) },
                    )
                }
            else ->
                IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
                    TestingOrConnectedIcon(badgeState)
                    // The else branch covers every state except NeedsAttention and Unreachable.
                    // The host is shown with no subtitle, and the lead icon varies with
                    // badgeState.
                    IntegrationIdentBlock(
                        host = conn.serverURL,
                        subtitle = null,
                        modifier = Modifier.weight(1f),
                        monospaceSubtitle = true,
                    )
                    IntegrationCompactButton(
                        onClick = onSettings,
                        leadingGlyph = MacGlyphs.gearshape,
                        label = "Settings",
                    )
                    DisconnectButton(
                        onClick = { arrServiceCardDisconnect(onDisconnect, serverOnline, conn.id) },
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
    IntegrationCardFooter(learnMoreLabel = "Learn more about ${copy.service}", learnMoreURL = copy.learnMoreURL)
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
