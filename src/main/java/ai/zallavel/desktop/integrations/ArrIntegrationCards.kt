package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.desktop.theme.Mac
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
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
    IntegrationContentRow(style = emphasis,) {
        if (missing) {
            Text(
                text = "$service has no sources yet. Set up Prowlarr to give $service sources.",
                color = Mac.colors.secondaryText,
                style = Mac.footnote,
                modifier = Modifier.weight(1f),
            )
            IntegrationContentActionButton(
                text = "Set up Prowlarr",
                onClick = onShowProwlarr,
                style = IntegrationContentButtonStyle.Secondary,
            )
        } else {
            Text(
                text = "$service is connected, but Prowlarr is not responding, so $service cannot find sources.",
                color = Mac.colors.secondaryText,
                style = Mac.footnote,
                modifier = Modifier.weight(1f),
            )
            IntegrationContentActionButton(
                text = "Open Prowlarr",
                onClick = onShowProwlarr,
                style = IntegrationContentButtonStyle.Secondary,
            )
        }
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
