package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Jellyfin sign-in card.
 */
@Composable
fun JellyfinSignInCard(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
    /** A link state given by the caller (or null); when set, the link is not probed here. */
    pinnedLink: JellyfinLinkState?,
    /** A prepared server switch (or null). */
    prepared: JellyfinSwitchReport?,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    // Follows the saved connection as it changes.
    val connections = produceState(media.jellyfinConnections.current, media) {
        media.jellyfinConnections.didChange.collect { value = media.jellyfinConnections.current }
    }
    // pinnedLink is read only on the first composition; a later value from the caller does not
    // replace this state.
    val link = remember { mutableStateOf(pinnedLink ?: JellyfinLinkState.Checking) }
    val confirmDisconnect = remember { mutableStateOf(false) }
    val disconnectError = remember { mutableStateOf<String?>(null) }
    val disconnectNote = remember { mutableStateOf<String?>(null) }
    val confirmingSwitch = remember { mutableStateOf(false) }
    // Changing this re-runs the probe even when the saved connection is unchanged.
    val generation = remember { mutableIntStateOf(0) }
    val connection = connections.value
    // Changes whenever the saved server URL, server id or user changes, so the probe below re-runs
    // for a different account. It is empty when nothing is saved.
    val linkKey = connection?.let { "${it.config.baseUrl}${it.config.serverId}${it.userId}" }.orEmpty()

    // Probe the saved server's link unless a pinned link was given; probes again when the
    // saved connection (the key) or `generation` changes.
    LaunchedEffect(linkKey, generation.value) {
        // Reads the latest saved connection. With none saved, no probe runs and the link keeps its
        // last state.
        val current = connections.value ?: return@LaunchedEffect
        if (pinnedLink == null) {
            // Shows Checking during the probe, not the previous server's result.
            link.value = JellyfinLinkState.Checking
            val client =
                JellyfinClient(current.config.baseUrl, current.config.serverId, media.mediaHttp, media.jellyfinKeychain)
            link.value = JellyfinLinkState.check(client)
        }
    }

    IntegrationCard {
        signInCardBody(
            colors, media, prepared, connections, link, navigator, scope,
            generation, confirmDisconnect, confirmingSwitch, disconnectError, disconnectNote, this,
        )
    }
}

/** The "Sign In to Jellyfin" settings page. */
fun JellyfinSignInPage(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
    expectedServer: JellyfinConfig? = null,
    onDismiss: () -> Unit,
): SettingsPage = SettingsPage("Sign In to Jellyfin") {
    jellyfinSignInPageContent(media, expectedServer, onDismiss)
}
