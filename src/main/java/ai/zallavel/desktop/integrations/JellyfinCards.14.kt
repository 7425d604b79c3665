package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.JellyfinSignInCard(
    navigator: SettingsPaneNavigator,
    media: MediaServices,
    prepared: JellyfinSwitchReport? = null
) {
    val colors = AppColors.current
    val scope = rememberCoroutineScope()

    // Keyed on media so a different MediaServices gets a fresh group reading its own connection
    // flow. Until that flow emits, the initial null shows the empty state.
    val savedConnection by key(media) {
        media.connectionStore.connection
    }.collectAsState(initial = null)

    // Starts as Connected, so the switch action and switch panel are available from the first
    // frame.
    var linkState by remember { mutableStateOf<JellyfinLinkState>(JellyfinLinkState.Connected) }
    // Held as a state object, not only as a delegated var, so emptyState and openSignIn can bump
    // the same counter that onRetry increments.
    val generationState = remember { mutableIntStateOf(0) }
    var generation by generationState
    var confirmDisconnect by remember { mutableStateOf(false) }
    var confirmingSwitch by remember { mutableStateOf(false) }
    var disconnectError by remember { mutableStateOf<String?>(null) }
    var disconnectNote by remember { mutableStateOf<String?>(null) }

    IntegrationCard(contentSpacing = MacTokens.Spacing.lg) {
        // The header's trailing content appears only while a connection is saved.
        JellyfinCardHeader(false, trailing = {
            savedConnection?.let { connection ->
                headerContent(connection = connection, colors = colors, linkState = linkState)
            }
        })
        JellyfinCardNote()

        // Binding to a local val gives a non-null connection inside the else branch.
        when (val connection = savedConnection) {
            null -> {
                IntegrationContentRow(
                    style = IntegrationContentRowStyle.Empty,
                    content = {
                        emptyState(
                            colors = colors,
                            navigator = navigator,
                            media = media,
                            generationState = generationState,
                            scope = this
                        )
                    }
                )
                // The disconnect note shows only in the empty state, once no connection is saved.
                disconnectNote?.let {
                    Text(
                        text = it,
                        style = MacType.subheadline,
                        color = colors.secondaryText
                    )
                }
            }

            else -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null server name falls back to "Jellyfin". An empty user name gives an
                    // empty initial rather than failing.
                    JellyfinConnectionRow(
                        serverName = connection.config.serverName ?: "Jellyfin",
                        subtitle = "${connection.userName} · ${jellyfinHostLabel(connection.config.baseUrl)}",
                        initial = connection.userName.take(1).uppercase(),
                        state = linkState,
                        canModify = true,
                        onSignIn = { openSignIn(navigator, media, generationState) },
                        onRetry = { generation++ },
                        onDisconnect = { confirmDisconnect = true },
                        onSwitch = if (linkState == JellyfinLinkState.Connected) {
                            { confirmingSwitch = true }
                        } else {
                            null
                        }
                    )
                    if (confirmDisconnect) {
                        JellyfinInlineConfirmation(
                            message = "Disconnect Jellyfin from this PC? ZallaVel revokes its key and forgets this sign-in. Plex stays the household’s media server. If Jellyfin can’t be reached, delete the key under Administration > API Keys.",
                            confirmLabel = "Disconnect",
                            destructive = true,
                            onCancel = { confirmDisconnect = false },
                            onConfirm = {
                                disconnectConfirmed(connection, scope, disconnectError, media, disconnectNote, confirmDisconnect)
                            }
                        )
                    }
                }
                disconnectError?.let {
                    JellyfinLabel(text = it, icon = JellyfinGlyphs.xmarkOctagon, style = MacType.subheadline, color = colors.errorText)
                }
                // Uses the same Connected check as onSwitch, so the panel and the row's switch
                // action appear together.
                if (linkState == JellyfinLinkState.Connected) {
                    JellyfinSwitchPanel(
                        media = media,
                        connection = connection,
                        confirming = confirmingSwitch,
                        onConfirmingChange = { confirmingSwitch = it },
                        prepared = prepared
                    )
                }
            }
        }

        IntegrationCardFooter(
            linkLabel = "Learn more about Jellyfin",
            linkUrl = "https://jellyfin.org"
        )
    }
}
