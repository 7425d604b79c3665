package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Connection state shown in the status badge of the Plex card header.
private enum class PlexBadgeState { NotConnected, Connecting, Connected, Scanning, ServerOffline, SignInExpired }

@Composable
private fun PlexBadgeState.Badge() {
    val colors = Mac.colors
    // This when has no else branch, so a new PlexBadgeState value will not compile until it gets
    // its own badge here.
    when (this) {
        // The dot is secondary text at 60% alpha, so it reads dimmer than the states that use a
        // status color.
        PlexBadgeState.NotConnected -> IntegrationStatusBadge(
            "Not connected",
            IntegrationBadgeIndicator.Dot(colors.secondaryText.copy(alpha = 0.6f)),
            colors.secondaryText,
        )
        PlexBadgeState.Connecting -> IntegrationStatusBadge(
            "Connecting", IntegrationBadgeIndicator.Spinner, colors.secondaryText,
        )
        PlexBadgeState.Connected -> IntegrationStatusBadge(
            "Connected", IntegrationBadgeIndicator.Dot(colors.iconSuccess), colors.iconSuccess,
        )
        PlexBadgeState.Scanning -> IntegrationStatusBadge(
            "Scanning", IntegrationBadgeIndicator.Spinner, colors.secondaryText,
        )
        PlexBadgeState.ServerOffline -> IntegrationStatusBadge(
            "Server offline", IntegrationBadgeIndicator.Dot(colors.iconWarning), colors.iconWarning,
        )
        PlexBadgeState.SignInExpired -> IntegrationStatusBadge(
            "Sign-in expired", IntegrationBadgeIndicator.Dot(colors.iconError), colors.iconError,
        )
    }
}

/**
 * The badge is a slot, so the caller chooses which state to show.
 */
@Composable
private fun PlexCardHeading(inUse: Boolean, badge: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        MacGlyph(
            PlexGlyphs.playRectangleFill,
            PlexCardTokens.brandGlyph,
            IntegrationBrandColors.plex,
        )
        // Marked as a heading so accessibility services can jump between cards by title.
        Text(
            "Plex Media Server",
            style = MacType.cardTitle,
            modifier = Modifier.semantics { heading() },
            color = Mac.colors.primaryText,
        )
        MediaServerRoleBadge(inUse = inUse)
        // The weighted spacer takes all leftover width, so the status badge always sits at the
        // trailing edge however long the title row is.
        Spacer(Modifier.weight(1f))
        badge()
    }
}

private const val SERVER_PLACEHOLDER = "Select a server..."
