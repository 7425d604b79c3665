package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexServer
import ai.zallavel.core.media.plex.PlexUser
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

// Row contents of the Plex integration card: the rows shown for an expired
// sign-in, a lost server connection, a missing account and an error.
@Composable
private fun RowScope.PlexExpiredContent(
    userState: State<PlexUser?>,
    onConnectPlex: () -> Unit,
    onRemovePlex: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.ExclamationTriangleFill, IntegrationLeadIconStyle.Error)
    // Reading the State inside this row means a change to the signed-in user recomposes this row.
    // A missing user or email leaves the secondary line empty.
    val plexUser by userState
    // The weight(1f) lets the text take the remaining row width, so the buttons sit at the
    // trailing edge.
    IntegrationIdentBlock(
        primary = "Your Plex sign-in expired",
        secondary = plexUser?.email.orEmpty(),
        modifier = Modifier.weight(1f),
    )
    IntegrationPrimaryButton(
        label = "Connect account",
        onClick = onConnectPlex,
        size = SolidButtonSize.Compact,
    )
    IntegrationPlainButton(
        label = "Remove",
        icon = MacGlyphs.Trash,
        destructive = true,
        onClick = onRemovePlex,
    )
}

@Composable
private fun RowScope.PlexServerLostContent(
    selectedServerState: State<PlexServer?>,
    userState: State<PlexUser?>,
    onConnectPlex: () -> Unit,
    onRemovePlex: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.ExclamationTriangleFill, IntegrationLeadIconStyle.Warning)
    val selected by selectedServerState
    val plexUser by userState
    // With no selected server, the title falls back to "Server is not responding". A missing user
    // shows as "unknown".
    IntegrationIdentBlock(
        primary = selected?.name ?: "Server is not responding",
        secondary = "Signed in as ${plexUser?.username ?: "unknown"} · connection lost",
        modifier = Modifier.weight(1f),
    )
    // Retry runs the same connect action as signing in again.
    IntegrationCompactButton(label = "Retry", onClick = onConnectPlex)
    IntegrationDestructiveButton(label = "Disconnect", onClick = onRemovePlex)
}

@Composable
private fun RowScope.PlexNoAccountContent(
    isRequesting: Boolean,
    onConnectPlex: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.InfoCircle, IntegrationLeadIconStyle.Normal)
    Text(
        text = "No Plex account connected",
        style = MacType.Body,
        color = Mac.Colors.SecondaryText,
        modifier = Modifier.weight(1f),
    )
    PlexConnectAccountButton(isRequesting = isRequesting, onClick = onConnectPlex)
}

@Composable
private fun RowScope.PlexErrorContent(error: String) {
    IntegrationLeadIcon(MacGlyphs.ExclamationTriangleFill, IntegrationLeadIconStyle.Error)
    // The error text is shown exactly as given, with no action offered.
    Text(
        text = error,
        style = MacType.Caption,
        color = Mac.Colors.SecondaryText,
        modifier = Modifier.weight(1f),
    )
}
