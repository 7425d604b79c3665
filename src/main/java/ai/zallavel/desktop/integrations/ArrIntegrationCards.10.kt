package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    IntegrationLeadIcon(icon = MacGlyphs.exclamationTriangleFill, style = IntegrationLeadIconStyle.Warning)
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
    val retry = remember(scope, appLinker) { { scope.launch { linkProwlarrApps(appLinker) }; Unit } }
    IntegrationCompactButton(label = "Retry", onClick = retry, accessibilityLabel = "Retry $service")
}

@Composable
private fun ColumnScope.ProwlarrCardContent(
    badgeState: ArrBadgeState,
    connection: ProwlarrConnection?,
    waitingOn: List<*>,
    onConnect: (Any?) -> Unit,
    scope: CoroutineScope,
    latestOnline: State<Boolean?>,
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
        brandImage = IntegrationGlyphs.magnifyingglassCircleFill,
        brandTint = IntegrationBrandColors.prowlarr,
    ) {
        ProwlarrBadgeSlot(badgeState)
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
            ProwlarrUnreachableRow(connection, scope, latestOnline, onServerOnlineChange, deps, onConnect, this)
        }
    } else if (connection != null) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
            ProwlarrFilledRow(
                badgeState,
                connection,
                linkedSummary,
                serverOnline,
                navigator,
                deps,
                onConnect,
                onServerOnlineChange,
                this,
            )
        }
    } else if (waitingOn.isNotEmpty()) {
        IntegrationContentRow(
            style = IntegrationContentRowStyle.Needed(iconTint = IntegrationBrandColors.prowlarr),
        ) {
            ProwlarrNeededRow(waitingOn, onConnect, this)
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
