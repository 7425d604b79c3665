package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexServer
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexUser
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ============================================================================
// Plex integration card — state → UI mapping.
//
//   - Heading with badge
//   - Connected row: avatar + username + server + refresh + disconnect
//   - PIN row: code + Copy + link to plex.tv/link
//   - Sign-in / expired / offline rows
//   - Stat tiles: one per library
// ============================================================================

@Composable
internal fun PlexIntegrationCardContent(
    isInUse: Boolean,
    isDemo: Boolean,
    media: MediaServices,
    plex: PlexService,
    settings: SettingsStore,
    isAuthenticating: MutableState<Boolean>,
    scope: CoroutineScope,
    badgeState: PlexBadgeState,
    authError: MutableState<String?>,
    connectionState: State<PlexConnectionState>,
    pinCodeState: MutableState<String?>,
    userState: State<PlexUser?>,
    selectedServerState: State<PlexServer?>,
    serversState: State<List<PlexServer>>,
    secondsRemainingState: MutableIntState,
    codeCopiedState: MutableState<Boolean>,
    jobs: PlexPinJobs,
    isRequestingCodeState: MutableState<Boolean>,
    librariesState: State<List<PlexLibrary>>,
    countsState: State<Map<String, Int>>,
    integrationCard: ColumnScope,
) {
    // ── Heading: title + badge ────────────────────────────────────────────────
    PlexCardHeading(inUse = isInUse) {
        plexBadgeContent(badgeState)
    }

    IntegrationCardDescription(
        text = if (connectionState.value.isConnected) {
            "Scans new files into Plex and checks which titles you already have."
        } else {
            "Connect to Plex for automatic library scans, availability checking, and smart folder mapping."
        },
    )

    // ── Action row ────────────────────────────────────────────────────────────
    val pinCode = pinCodeState.value
    // Branch order sets priority: a live connection hides any pending code, and an active code
    // shows even when the badge says expired or offline. The final branch offers sign-in.
    when {
        // Connected state
        connectionState.value.isConnected -> {
            // In demo mode the label, initials and detail are fixed values and userState is
            // ignored.
            val accountLabel = if (isDemo) "Jordan Hale" else userState.value?.username ?: "Unknown User"
            // With no user the initials fall back to "?" while the label reads "Unknown User".
            val initialsSource = if (isDemo) "Jordan Hale" else userState.value?.username ?: "?"
            val accountDetail = if (isDemo) "jordan.hale@mail.example" else userState.value?.email
            // Null parts are dropped, so an email and server name give "email · server", one part
            // shows alone, and neither gives an empty subtitle.
            val subtitle = listOfNotNull(accountDetail, selectedServerState.value?.name).joinToString(" · ")
            // Remembered on media and plex so the callback keeps its identity across
            // recompositions; the sync runs in media.scope rather than the card's scope.
            val onRefresh: () -> Unit = remember(media, plex) { { media.scope.launch { plexSyncTask(plex) } } }
            val onDisconnect = remember(plex, settings) { plexSettingsCallback(plex, settings) }
            // Picker is only shown when there is more than one server.
            val serverPicker: (@Composable () -> Unit)? = if (serversState.value.size > 1) {
                { plexServerPicker(serversState, media, plex, selectedServerState) }
            } else {
                // A null picker tells the row to omit the server selector.
                null
            }
            PlexConnectedRow(
                name = accountLabel,
                initialsSource = initialsSource,
                subtitle = subtitle,
                onRefresh = onRefresh,
                onDisconnect = onDisconnect,
                serverPicker = serverPicker,
            )
        }

        // Polling (device-code in progress)
        pinCode != null && isAuthenticating.value -> {
            // Formats the countdown as minutes and zero-padded seconds, so 125 seconds shows as
            // "2:05" and 9 seconds as "0:09".
            val secsShort = "%d:%02d".format(
                secondsRemainingState.intValue / 60,
                secondsRemainingState.intValue % 60,
            )
            val copied = codeCopiedState.value
            // Keyed on pinCode so a newly issued code gets a callback that copies that code, not
            // the previous one.
            val onCopy = remember(pinCode, scope) { { plexCopyCode(pinCode, scope, codeCopiedState) } }
            val onOpenLink = remember(media) { { media.opener.open("https://plex.tv/link") } }
            PlexDeviceCodeRow(
                code = pinCode,
                timeRemaining = secsShort,
                copied = copied,
                onCopy = onCopy,
                onOpenLink = onOpenLink,
            )
        }

        // Sign-in expired
        badgeState == PlexBadgeState.SignInExpired -> {
            IntegrationContentRow(style = IntegrationContentRowStyle.Error) {
                plexSignInExpiredContent(
                    scope, authError, plex, isAuthenticating, jobs, settings,
                    userState,
                    isRequestingCodeState, pinCodeState, secondsRemainingState,
                )
            }
        }

        // Server offline recovery
        badgeState == PlexBadgeState.ServerOffline -> {
            IntegrationContentRow(style = IntegrationContentRowStyle.Warning) {
                plexServerOfflineContent(
                    scope, authError, plex, isAuthenticating, jobs, settings,
                    selectedServerState,
                    userState,
                    isRequestingCodeState, pinCodeState, secondsRemainingState,
                )
            }
        }

        // Sign-in link
        else -> {
            IntegrationContentRow(style = IntegrationContentRowStyle.Empty) {
                plexEmptyContent(
                    scope, authError, plex, isAuthenticating, jobs,
                    isRequestingCodeState, pinCodeState, secondsRemainingState,
                )
            }
        }
    }

    // Error message row (rendered separately as its own error content row).
    val errMsg = authError.value
    // Auth errors are only surfaced while disconnected; once connected, a leftover authError value
    // is not shown.
    if (errMsg != null && !connectionState.value.isConnected) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Error) {
            plexErrorContent(errMsg, this)
        }
    }

    // ── Stats row ─────────────────────────────────────────────────────────────
    if (connectionState.value.isConnected && librariesState.value.isNotEmpty()) {
        IntegrationSectionLabel(text = "Your libraries")
        IntegrationStatTileGrid(tiles = plexLibraryTiles(librariesState.value, countsState.value))
    }

    // ── Footer link ────────────────────────────────────────────────────────────
    IntegrationCardFooter(label = "Learn more about Plex", url = "https://www.plex.tv")
}

// ============================================================================
// Inner composables — each scoped to RowScope where needed.
// ============================================================================

@Composable
private fun RowScope.PlexConnectedRowContent(
    initialsSource: String,
    name: String,
    subtitle: String,
    onRefresh: () -> Unit,
    onDisconnect: () -> Unit,
) {
    IntegrationAvatar(initials = plexInitials(initialsSource))
    // weight(1f) lets the name block take the leftover width, which pushes the buttons to the
    // row's end.
    IntegrationIdentBlock(
        name = name,
        subtitle = subtitle,
        modifier = Modifier.weight(1f),
    )
    PlexRefreshButton(onClick = onRefresh)
    IntegrationDestructiveButton(text = "Disconnect", onClick = onDisconnect)
}

@Composable
private fun PlexRefreshButtonContent(onClick: () -> Unit) {
    IntegrationPlainButton(
        label = "Refresh",
        onClick = onClick,
        iconRes = PlexGlyphs.arrowClockwise,
    )
}
