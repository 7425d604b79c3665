package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun RowScope.connectionReadyContent(
    initials: String,
    serverName: String,
    detail: String,
    link: JellyfinLinkState,
    onSwitchToJellyfin: (() -> Unit)?,
    canDisconnect: Boolean,
    onDisconnect: () -> Unit,
) {
    IntegrationAvatar(initials)
    IntegrationIdentBlock(
        serverName,
        detail,
        Modifier.weight(1f),
    )
    // While the link is Checking, the spinner replaces both Switch and Disconnect, so neither
    // action can start mid-check.
    if (link == JellyfinLinkState.Checking) {
        IntegrationSpinner()
    } else {
        // A null callback hides the Switch button rather than showing a disabled one.
        if (onSwitchToJellyfin != null) {
            IntegrationPrimaryButton(
                title = "Switch to Jellyfin",
                onClick = onSwitchToJellyfin,
                size = SolidButtonSize.Compact,
            )
        }
        if (canDisconnect) IntegrationDestructiveButton("Disconnect", onDisconnect)
    }
}

@Composable
private fun RowScope.connectionSignInAgainContent(
    serverName: String,
    detail: String,
    onSignInAgain: () -> Unit,
    canDisconnect: Boolean,
    onDisconnect: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
    // The error message takes the title line, so the server name moves into the detail line,
    // joined with a middle dot.
    IntegrationIdentBlock(
        "Jellyfin no longer accepts this sign-in",
        "$serverName \u00B7 $detail",
        Modifier.weight(1f),
    )
    IntegrationPrimaryButton(
        title = "Sign In Again",
        onClick = onSignInAgain,
        size = SolidButtonSize.Compact,
    )
    if (canDisconnect) IntegrationDestructiveButton("Disconnect", onDisconnect)
}

@Composable
private fun RowScope.connectionUnreachableContent(
    onRetry: () -> Unit,
    onSignInAgain: () -> Unit,
    canDisconnect: Boolean,
    onDisconnect: () -> Unit,
    link: JellyfinLinkState,
    serverName: String,
    detail: String,
) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Warning)
    // The weighted Box lets the help-wrapped identity block take the leftover row width, so the
    // buttons keep their natural size.
    Box(Modifier.weight(1f)) {
        // This cast assumes the caller shows this content only when link is Unreachable; any other
        // state throws ClassCastException here.
        IntegrationHelp((link as JellyfinLinkState.Unreachable).reason) {
            IntegrationIdentBlock(
                serverName,
                "Not answering \u00B7 $detail",
            )
        }
    }
    IntegrationPlainButton(onRetry, label = "Retry")
    IntegrationPlainButton(onSignInAgain, label = "Sign In Again")
    // Disconnect is gated by canDisconnect the same way in every connection state.
    if (canDisconnect) IntegrationDestructiveButton("Disconnect", onDisconnect)
}

@Composable
private fun connectionRowUpdate(
    serverName: String,
    detail: String,
    initials: String,
    link: JellyfinLinkState,
    canDisconnect: Boolean,
    onSignInAgain: () -> Unit,
    onRetry: () -> Unit,
    onDisconnect: () -> Unit,
    onSwitchToJellyfin: (() -> Unit)?,
) {
    JellyfinConnectionRow(
        serverName,
        detail,
        initials,
        link,
        canDisconnect,
        onSignInAgain,
        onRetry,
        onDisconnect,
        onSwitchToJellyfin,
    )
}

@Composable
private fun helpTooltipContent(text: String) {
    IntegrationTooltip(text)
}

@Composable
private fun helpContentSlot(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun helpUpdate(text: String, content: @Composable () -> Unit) {
    IntegrationHelp(text, content)
}

@Composable
private fun integrationCardUpdate(media: MediaServices, navigator: SettingsPaneNavigator, config: JellyfinConfig) {
    JellyfinIntegrationCard(media, navigator, config)
}

@Composable
private fun inUseOwnerBadge(isOwner: Boolean, link: JellyfinLinkState) {
    // Non-owners get no badge at all, not an empty placeholder.
    if (isOwner) JellyfinLinkBadge(link)
}
