package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

@Composable
internal fun JellyfinCardNote() {
    Text(
        text = "Jellyfin is a free, open media server. Your household can watch " +
            "on it or on Plex, and switch between the two.",
        color = Mac.colors.tertiaryText,
        style = MacType.subheadline,
    )
}

/** The row that shows the state of the Jellyfin connection, styled after [link]. */
@Composable
fun JellyfinConnectionRow(
    serverName: String,
    detail: String,
    initials: String,
    link: JellyfinLinkState,
    canDisconnect: Boolean,
    onSignInAgain: () -> Unit,
    onRetry: () -> Unit,
    onDisconnect: () -> Unit,
    onSwitchToJellyfin: (() -> Unit)? = null,
) {
    when (link) {
        // Checking uses the same filled row as Connected, so the row does not change style once
        // the check succeeds; only the switch button appears.
        JellyfinLinkState.Checking, JellyfinLinkState.Connected -> IntegrationContentRow(
            IntegrationContentRowStyle.Filled,
        ) {
            Text(text = initials, style = MacType.headline)
            Column {
                Text(text = serverName, style = MacType.headline)
                Text(text = detail, color = Mac.colors.tertiaryText, style = MacType.subheadline)
            }
            // Switching is only offered once the server is connected.
            if (link == JellyfinLinkState.Connected && onSwitchToJellyfin != null) {
                TextButton(onClick = onSwitchToJellyfin) {
                    Text("Switch to Jellyfin")
                }
            }
            // Disconnect appears in every state, but only when `canDisconnect` is true.
            if (canDisconnect) {
                TextButton(onClick = onDisconnect) {
                    Text("Disconnect")
                }
            }
        }

        // This branch shows no initials, unlike the filled row.
        JellyfinLinkState.SignInExpired -> IntegrationContentRow(
            IntegrationContentRowStyle.Error,
        ) {
            Column {
                Text(text = serverName, style = MacType.headline)
                Text(text = detail, color = Mac.colors.tertiaryText, style = MacType.subheadline)
            }
            TextButton(onClick = onSignInAgain) {
                Text("Sign in again")
            }
            if (canDisconnect) {
                TextButton(onClick = onDisconnect) {
                    Text("Disconnect")
                }
            }
        }

        is JellyfinLinkState.Unreachable -> IntegrationContentRow(
            IntegrationContentRowStyle.Warning,
        ) {
            TextButton(onClick = onRetry) {
                Text("Retry")
            }
            // An unreachable server offers both Retry and Sign in again, because the shown code
            // does not tell a network failure from a rejected sign-in.
            TextButton(onClick = onSignInAgain) {
                Text("Sign in again")
            }
            if (canDisconnect) {
                TextButton(onClick = onDisconnect) {
                    Text("Disconnect")
                }
            }
            Column {
                // `message` is reachable only here, because the `is` check smart-casts `link` to
                // Unreachable.
                Text(text = link.message, style = MacType.subheadline)
                Text(text = serverName, style = MacType.headline)
                Text(text = detail, color = Mac.colors.tertiaryText, style = MacType.subheadline)
            }
        }
    }
}

/** Shows [text] as a tooltip when the cursor hovers over [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IntegrationHelp(
    text: String,
    content: @Composable () -> Unit,
) {
    // The width cap sits inside the padding, so the text wraps at 320dp and the tooltip can reach
    // 340dp wide with its 10dp side padding. Clipping comes before the background so the panel
    // colour keeps the rounded shape.
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .clip(Mac.shapes.small)
                    .background(Mac.colors.panel)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .sizeIn(maxWidth = 320.dp),
            ) {
                Text(
                    text = text,
                    color = Mac.colors.primaryText,
                    style = MacType.caption1,
                )
            }
        },
        content = {
            Box(modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                // The hand cursor marks the content as having hover help.
                content()
            }
        },
    )
}
