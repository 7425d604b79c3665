package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

    suspend fun checkStatus() {
        val connected = latestConnection.value
        if (connected != null) {
            val token = connected.credential.token ?: ""
            serverOnline.value = try {
                val connectionService = deps.services.connectionServiceFor(
                    service.mediaServerType,
                )
                if (connectionService != null) {
                    val result = deps.gateway.withVolatileCredentialPlugin(
                        connected,
                    ) {
                        // A thrown test becomes a failed result, so one bad attempt marks the
                        // server unreachable instead of ending the polling loop.
                        runCatching { connectionService.testConnection() }.getOrElse {
                            ConnectionResult(false, it.message)
                        }
                    }
                    // Reachability comes from the result's isFullyConfigured, not just from the
                    // call returning.
                    result.isFullyConfigured
                } else {
                    false
                }
            } catch (_: Exception) {
                false
            }
        } else {
            // With no connection the status drops back to untested. The badge still shows
            // NotConnected because it checks the connection first.
            serverOnline.value = null
        }
    }

    // Poll the server status every five seconds for as long as the card is shown.
    LaunchedEffect(Unit) {
        while (true) {
            checkStatus()
            delay(5_000)
        }
    }

    // The first match wins, so an unreachable server hides NeedsAttention and any Prowlarr gap
    // badge.
    val badgeState = when {
        connection == null -> ArrBadgeState.NotConnected
        serverOnline.value == null -> ArrBadgeState.Testing
        serverOnline.value == false -> ArrBadgeState.Unreachable
        !connection.isFullyConfigured() -> ArrBadgeState.NeedsAttention
        prowlarrGap != null -> prowlarrGap.badgeState
        else -> ArrBadgeState.Connected
    }

    IntegrationCard {
        IntegrationCardHeader(
            title = copy.title,
            connected = copy.connected,
            badgeState = badgeState,
        ) {
            if (connection == null) {
                Text(
                    copy.description,
                    fontSize = IntegrationType.CaptionSize,
                    lineHeight = IntegrationType.CaptionLine,
                    color = MacTheme.colors.textSecondary,
                    fontWeight = IntegrationType.Regular,
                )
                IntegrationPrimaryButton(
                    text = copy.addLabel,
                    onClick = onAdd,
                )
            } else {
                prowlarrGap?.takeIf { it.needsAction }?.let { gap ->
                    IntegrationMessage(
                        text = gap.actionMessage(copy.gapSubject),
                        kind = IntegrationMessageKind.Warning,
                        onClick = onShowProwlarr,
                    )
                }

                IntegrationConnectedDetails(
                    address = connection.address ?: "",
                    action = if (serverOnline.value == false) {
                        {
                            // Retry appears only after a failed check. Besides the caller's retry,
                            // it runs a check at once rather than waiting up to five seconds for
                            // the next poll.
                            IntegrationLoadingTextButton(
                                text = "Retry",
                                onClick = {
                                    onRetryConnect()
                                    scope.launch { checkStatus() }
                                },
                            )
                        }
                    } else {
                        null
                    },
                    actions = {
                        IntegrationPrimaryButton(
                            text = "Settings",
                            onClick = onSettings,
                        )
                        DisconnectButton {
                            onDisconnect(connection.serviceId)
                        }
                    },
                )
            }
        }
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
