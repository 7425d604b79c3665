package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexConnectionState
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun PlexIntegrationCard(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
    isInUse: Boolean,
    isAuthenticating: MutableState<Boolean>,
    authError: MutableState<String>,
) {
    val plex = media.plex
    val settings = media.settings

    val connectionState by plex.connectionState.collectAsState()
    val servers by plex.servers.collectAsState()
    // Kept as State objects rather than delegated values, so plexCardContent reads their current
    // values itself.
    val selectedServerRaw = plex.selectedServer.collectAsState()
    val librariesRaw = plex.libraries.collectAsState()
    val libraryItemCountsRaw = plex.libraryItemCounts.collectAsState()
    val userRaw = plex.user.collectAsState()

    val isDemoMode = settings.isDemoMode()

    val pinCode = remember { mutableStateOf<String?>(null) }
    val isRequestingCode = remember { mutableStateOf(false) }
    val secondsRemaining = remember { mutableIntStateOf(0) }
    val codeCopied = remember { mutableStateOf(false) }
    val pinJobs = remember { PlexPinJobs() }
    val scope = rememberCoroutineScope()

    // Error reasons that point at a rejected or expired sign-in are shown as SignInExpired,
    // any other error as ServerOffline.
    val plexState: PlexBadgeState = when (val s = connectionState) {
        // isAuthenticating is owned by the caller, so a sign-in started here shows Connecting even
        // while the connection state still reads Disconnected.
        PlexConnectionState.Disconnected -> if (isAuthenticating.value) PlexBadgeState.Connecting else PlexBadgeState.NotConnected
        PlexConnectionState.Authenticating -> PlexBadgeState.Connecting
        // Connected with an empty server list shows Scanning. It shows Connected only once at
        // least one server is known.
        PlexConnectionState.Connected -> if (servers.isEmpty()) PlexBadgeState.Scanning else PlexBadgeState.Connected
        is PlexConnectionState.Error -> {
            val r = s.reason.lowercase()
            // The reason is lowercased first, so the match ignores case: "HTTP 401 Unauthorized"
            // becomes SignInExpired. Any reason containing "401" anywhere also matches.
            if (r.contains("expired") || r.contains("unauthorized") || r.contains("401")) {
                PlexBadgeState.SignInExpired
            } else {
                PlexBadgeState.ServerOffline
            }
        }
    }

    // Keyed on Unit, so it runs once while the card stays in composition. Leaving composition
    // hands pinJobs to disposePinJobs.
    DisposableEffect(Unit) {
        onDispose { disposePinJobs(pinJobs, this) }
    }

    IntegrationCard(
        content = {
            plexCardContent(
                isConnected = isInUse,
                isDemoMode = isDemoMode,
                media = media,
                plex = plex,
                settings = settings,
                isAuthenticating = isAuthenticating,
                scope = scope,
                badgeState = plexState,
                authError = authError,
                connectionState = connectionState,
                pinCode = pinCode,
                userRaw = userRaw,
                selectedServerRaw = selectedServerRaw,
                servers = servers,
                secondsRemaining = secondsRemaining,
                codeCopied = codeCopied,
                pinJobs = pinJobs,
                isRequestingCode = isRequestingCode,
                librariesRaw = librariesRaw,
                libraryItemCountsRaw = libraryItemCountsRaw,
                dialog = this,
            )
        },
    )
}
