package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacPalettes
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.text.NumberFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val JELLYFIN_NOTE =
    "Jellyfin is a free, open media server. Your household can watch on it " +
        "or on Plex, and switch between the two."
const val JELLYFIN_LEARN_MORE_URL = "https://jellyfin.org"

/** Host and port of the URL, or the URL itself when it has no host. */
fun jellyfinHostLabel(url: String): String {
    val uri = runCatching { URI(url) }.getOrNull()
    val host = uri?.host ?: return url
    // URI reports port -1 when none is written, so a URL without a port shows only the host.
    return if (uri.port >= 0) "$host:${uri.port}" else host
}

/**
 * Uses the default locale's grouping; 12345 shows as "12,345" in a US locale.
 */
private fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

/**
 * Only exactly 1 takes the singular, so zero reads "0 items".
 */
private fun count(n: Int, one: String, many: String): String = "${formatted(n)} ${if (n == 1) one else many}"

@Composable
fun JellyfinLinkBadge(link: JellyfinLinkState) {
    val m = Mac.colors
    when (link) {
        JellyfinLinkState.Connected -> IntegrationStatusBadge("Connected", IntegrationBadgeIndicator.Dot(m.iconSuccess), m.iconSuccess)
        JellyfinLinkState.Checking -> IntegrationStatusBadge("Checking", IntegrationBadgeIndicator.Spinner, m.secondaryText)
        JellyfinLinkState.SignInExpired -> IntegrationStatusBadge("Sign-in expired", IntegrationBadgeIndicator.Dot(m.iconError), m.iconError)
        is JellyfinLinkState.Unreachable -> IntegrationStatusBadge("Unreachable", IntegrationBadgeIndicator.Dot(m.iconWarning), m.iconWarning)
    }
}

@Composable
private fun JellyfinCardHeader(inUse: Boolean, badge: @Composable () -> Unit) {
    val m = Mac.colors
    Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(MacTokens.Settings.cardIconColumn), contentAlignment = Alignment.Center) {
            MacGlyph(MacGlyphs.serverRack, MacTokens.IconSize.md, m.accent)
        }
        Text(
            text = "Jellyfin",
            style = MacType.cardTitle,
            color = m.primaryText,
            modifier = Modifier.semantics { heading() },
        )
        MediaServerRoleBadge(inUse)
        // The weighted spacer takes the leftover width, pinning the status badge to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        badge()
    }
}

@Composable
private fun JellyfinCardNote() {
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
                    .clip(RoundedCornerShape(MacTokens.Corner.xs))
                    .background(Mac.colors.cardBackground)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .sizeIn(maxWidth = 320.dp),
            ) {
                Text(
                    text = text,
                    color = Mac.colors.primaryText,
                    style = MacType.caption,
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

@Composable
fun JellyfinIntegrationCard(media: MediaServices, navigator: SettingsPaneNavigator, config: JellyfinConfig) {
    var result by remember { mutableStateOf<JellyfinSettingsCheck>(JellyfinSettingsCheck.Checking) }
    // The card's own classified link state, kept apart from the check result.
    var link by remember { mutableStateOf<JellyfinLinkState>(JellyfinLinkState.Checking) }
    var reloadToken by remember { mutableIntStateOf(0) }
    // Who is signed in here, refreshed whenever the connections change.
    val connection by produceState<JellyfinConnection?>(
        initialValue = media.jellyfinConnections.current,
        media,
    ) {
        // The change signal carries no data; the current connection is re-read each time.
        media.jellyfinConnections.didChange.collect {
            value = media.jellyfinConnections.current
        }
    }
    val libraryStatus by media.jellyfinLibrary.status.collectAsState()
    val isHouseholdOwner = media.household.isHouseholdOwner

    val serverKey = config.baseUrl + config.serverId

    // Restarts whenever the server key changes or reloadToken is bumped by Retry or a finished
    // sign-in; the previous run is cancelled.
    LaunchedEffect(serverKey, reloadToken) {
        // Reset both states first so a stale result from the previous server or attempt isn't
        // shown while the new check runs.
        result = JellyfinSettingsCheck.Checking
        link = JellyfinLinkState.Checking
        val client = JellyfinClient(
            config.baseUrl, config.serverId, media.mediaHttp, media.jellyfinKeychain,
        )
        try {
            val report = client.readOnlyReport()
            result = JellyfinSettingsCheck.Done(report)
            link = JellyfinLinkState.Connected
            // A report that isn't read-only still counts as connected; it is only logged.
            if (!report.isReadOnly) {
                AppLogger.warning(
                    "Jellyfin library settings would write beside the media: " +
                        report.summary,
                )
            }
        } catch (e: Exception) {
            // Runs before any state is written, so an exception from this run being cancelled (key
            // change, retry, card leaving) is not shown as a failed check.
            jellyfinRethrowIfCancelled(e)
            // The shown text is the described cause; the link state classifies
            // from the raw cause.
            result = JellyfinSettingsCheck.Failed(e.jellyfinDescribed)
            link = JellyfinLinkState.classify(e)
        }
    }

    JellyfinInUseCardContent(
        media = media,
        config = config,
        userName = connection?.userName,
        isOwner = isHouseholdOwner,
        link = link,
        check = result,
        library = libraryStatus,
        onRecheck = { reloadToken++ },
        onSignInAgain = { navigator.push(JellyfinSignInPage(media, navigator, config) { reloadToken++ }) },
    )
}

/** "Your library", plus the local time it was read when the last read succeeded. */
private fun libraryLabel(status: JellyfinLibraryService.Status): String {
    val at = status.indexedAt
    // If the latest read failed, the time is hidden even when an earlier read left one, so it is
    // never presented as current.
    if (at == null || status.failure != null) return "Your library"
    // The time is shown as a short localized clock time in the machine's own time zone.
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(at)
    return "Your library · read at $time"
}

@Composable
fun JellyfinLibrarySummary(status: JellyfinLibraryService.Status) {
    val colors = Mac.colors
    status.failure?.let { message ->
        IntegrationContentRow(IntegrationContentRowStyle.Error) {
            jellyfinLibrarySummaryRow(message)
        }
        // A failure replaces the whole summary, so no counts, note or disclosure are drawn while
        // status.failure is set.
        return
    }
    // Until indexedAt is set, the tiles get null values and the note and disclosure stay hidden.
    val read = status.indexedAt != null

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        IntegrationStatTileGrid(
            listOf(
                IntegrationStat(HubGlyphs.film, if (read) formatted(status.movies) else null, "Movies"),
                IntegrationStat(HubGlyphs.tv, if (read) formatted(status.series) else null, "Shows"),
                IntegrationStat(
                    JellyfinGlyphs.playRectangleOnRectangle,
                    if (read) formatted(status.episodes) else null,
                    "Episodes",
                ),
            )
        )

        // Episodes Jellyfin has not numbered yet get a note on what happens once it does.
        if (read && status.unnumbered > 0) {
            // Only a count of exactly 1 takes "waits" and "it"; 2 or more take "wait" and "them".
            val one = status.unnumbered == 1
            JellyfinLabel(
                "${count(status.unnumbered, "episode", "episodes")} ${if (one) "waits" else "wait"} for Jellyfin " +
                    "to number ${if (one) "it" else "them"}; ZallaVel searches those series once it has.",
                glyph = JellyfinGlyphs.clock,
                style = MacType.callout,
                color = colors.secondaryText,
            )
        }
    }

    // Details on how titles were matched go into a disclosure below the counts.
    val lines = buildList {
        // A count of zero adds no line.
        if (status.disagreements > 0) add(
            "${count(status.disagreements, "title follows", "titles follow")} the match ZallaVel " +
                "knows for its file rather than Jellyfin\u2019s."
        )
        if (status.knownOnlyToJellyfin > 0) add(
            "${count(status.knownOnlyToJellyfin, "title is", "titles are")} matched by Jellyfin alone."
        )
        if (status.jellyfinIdKept > 0) add(
            "${count(status.jellyfinIdKept, "title keeps", "titles keep")} Jellyfin\u2019s match, " +
                "because the one ZallaVel knew no longer exists."
        )
    }
    // The disclosure shows only after an index and only when at least one of the three counts is
    // above zero.
    if (read && lines.isNotEmpty()) {
        IntegrationDetailsDisclosure(label = "How titles were matched", lines = lines)
    }
}

/**
 * Where the Jellyfin server is reachable from outside the network Orgo is on — a public
 * hostname or URL.
 */
@Composable
fun JellyfinRemoteAddressRow(
    media: MediaServices,
    config: JellyfinConfig,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    // Editable text resets whenever a different server is configured.
    val text = remember(config.serverId) { mutableStateOf(config.remoteUrl.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val remote = config.remoteUrl
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        IntegrationContentRow(IntegrationContentRowStyle.Filled) {
            JellyfinRemoteAddressRowContent(remote, scope, media, config, text, saving, failure)
        }
        jellyfinRemoteAddressHint(remote, colors)
        if (failure.value != null) {
            JellyfinLabel(
                failure.value.orEmpty(),
                JellyfinGlyphs.xmarkOctagon,
                MacType.subheadline,
                colors.errorText,
            )
        }
    }
}

/** Jellyfin account sign-in card. */
@Composable
fun JellyfinSignInCard(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
) = JellyfinSignInCard(media, navigator, null, null)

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
            generation, confirmDisconnect, confirmingSwitch, disconnectError, disconnectNote,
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

/**
 * Each wrapper reads or writes the state at call time, so a read during composition subscribes
 * that scope to later writes.
 */
private fun readIntegrationCheck(check: MutableState<JellyfinSettingsCheck>): JellyfinSettingsCheck = check.value

private fun writeIntegrationCheck(check: MutableState<JellyfinSettingsCheck>, value: JellyfinSettingsCheck) {
    check.value = value
}

private fun readIntegrationLink(link: MutableState<JellyfinLinkState>): JellyfinLinkState = link.value

private fun writeIntegrationLink(link: MutableState<JellyfinLinkState>, value: JellyfinLinkState) {
    link.value = value
}

private fun readIntegrationGeneration(generation: MutableIntState): Int = generation.intValue

private fun writeIntegrationGeneration(generation: MutableIntState, value: Int) {
    generation.intValue = value
}

private fun readIntegrationConnection(connection: State<JellyfinConnection>): JellyfinConnection = connection.value

private fun readIntegrationLibrary(library: State<JellyfinLibraryService.Status>): JellyfinLibraryService.Status =
    library.value

private fun readRemoteAddressText(text: MutableState<String>): String = text.value

private fun writeRemoteAddressText(text: MutableState<String>, value: String) {
    text.value = value
}

private fun readRemoteAddressSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun writeRemoteAddressSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readRemoteAddressFailure(failure: MutableState<String?>): String? = failure.value

private fun writeRemoteAddressFailure(failure: MutableState<String?>, value: String?) {
    failure.value = value
}

private fun saveRemoteAddress(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failure: MutableState<String?>,
    media: MediaServices,
    config: JellyfinConfig,
    text: MutableState<String>,
    value: String
) {
    // The field is refilled from what the store saved, not from what was typed.
    writeRemoteAddressSaving(saving, true)
    // Clear the previous message first, so a stale error does not stay next to a successful save.
    writeRemoteAddressFailure(failure, null)
    scope.launch {
        try {
            val saved: JellyfinConfig = media.jellyfinSwitch.setRemoteAddress(value, config)
            // A null remoteUrl from the store empties the field.
            writeRemoteAddressText(text, saved.remoteUrl ?: "")
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException, so this call comes before any
            // failure message is written.
            jellyfinRethrowIfCancelled(e)
            writeRemoteAddressFailure(failure, "Not saved: ${e.jellyfinDescribed}")
        }
        // Reached after a normal success or a reported failure. A rethrown cancellation leaves the
        // flag unchanged.
        writeRemoteAddressSaving(saving, false)
    }
}

private fun readSignInConnection(connection: State<JellyfinConnection>): JellyfinConnection = connection.value

private fun readSignInLink(link: MutableState<JellyfinLinkState>): JellyfinLinkState = link.value

private fun writeSignInLink(link: MutableState<JellyfinLinkState>, value: JellyfinLinkState) {
    link.value = value
}

private fun readSignInConfirmDisconnect(confirmDisconnect: MutableState<Boolean>): Boolean = confirmDisconnect.value

private fun writeSignInConfirmDisconnect(confirmDisconnect: MutableState<Boolean>, value: Boolean) {
    confirmDisconnect.value = value
}

private fun readSignInDisconnectError(disconnectError: MutableState<String?>): String? = disconnectError.value

private fun writeSignInDisconnectError(disconnectError: MutableState<String?>, value: String?) {
    disconnectError.value = value
}

private fun readSignInDisconnectNote(disconnectNote: MutableState<String?>): String? = disconnectNote.value

/**
 * Takes a non-null value, so this writer can never clear the note.
 */
private fun writeSignInDisconnectNote(disconnectNote: MutableState<String?>, value: String) {
    disconnectNote.value = value
}

private fun readSignInConfirmingSwitch(confirmingSwitch: MutableState<Boolean>): Boolean = confirmingSwitch.value

private fun writeSignInConfirmingSwitch(confirmingSwitch: MutableState<Boolean>, value: Boolean) {
    confirmingSwitch.value = value
}

private fun readSignInGeneration(generation: MutableIntState): Int = generation.intValue

private fun writeSignInGeneration(generation: MutableIntState, value: Int) {
    generation.intValue = value
}

private fun openSignIn(
    navigator: SettingsPaneNavigator,
    media: MediaServices,
    generation: MutableIntState,
) {
    // Dismissing the page bumps the generation.
    navigator.push(
        JellyfinSignInPage(media, navigator, null) {
            // Each dismissal raises the count by one, so anything keyed on it reloads after every
            // sign-in attempt.
            writeSignInGeneration(generation, readSignInGeneration(generation) + 1)
        },
    )
}

private fun disconnect(
    scope: CoroutineScope,
    disconnectError: MutableState<String?>,
    media: MediaServices,
    disconnectNote: MutableState<String?>,
    saved: JellyfinConnection
) {
    // Only the error is cleared before the retry. The previous note stays until a new one replaces
    // it.
    writeSignInDisconnectError(disconnectError, null)
    scope.launch {
        try {
            val clean = media.jellyfinSignIn.disconnect(saved)
            // A false result still counts as disconnected. Only the message changes, warning that
            // the key may remain in Jellyfin.
            writeSignInDisconnectNote(
                disconnectNote,
                if (clean) "Disconnected. ZallaVel\u2019s key was revoked in Jellyfin."
                else "Disconnected. Jellyfin did not confirm the revoke, so ZallaVel\u2019s " +
                    "key may still be listed under Administration > API Keys.",
            )
        } catch (e: Exception) {
            jellyfinRethrowIfCancelled(e)
            // On failure the note keeps its earlier text.
            writeSignInDisconnectError(disconnectError, "Not disconnected: ${e.jellyfinDescribed}")
        }
    }
}

/**
 * Marks the header as a semantic heading, so assistive tools can move between cards by heading.
 */
private fun Modifier.jellyfinCardHeaderHeading() = this.semantics { heading() }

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
        IntegrationHelp((link as JellyfinLinkState.Unreachable).message) {
            IntegrationIdentBlock(
                serverName,
                "Not answering \u00B7 $detail",
            )
        }
    }
    IntegrationPlainButton(onRetry, title = "Retry")
    IntegrationPlainButton(onSignInAgain, title = "Sign In Again")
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

/**
 * The in-use [IntegrationCard] body: the card header with its connection badge, a one-line
 * privacy note, the server block (the owner adds the user name to the secondary line), the
 * read-only access check, the library section, (owner only) the "Away from home" address row,
 * and the jellyfin.org [IntegrationCardFooter].
 */
@Composable
internal fun JellyfinInUseCardContent(
    media: MediaServices,
    config: JellyfinConfig,
    userName: String?,
    isOwner: Boolean,
    link: JellyfinLinkState,
    check: JellyfinSettingsCheck,
    library: JellyfinLibraryService.Status,
    onRecheck: () -> Unit,
    onSignInAgain: () -> Unit,
) {
    // Falls back to a generic title when the config has no server name; a null base URL leaves the
    // host empty.
    val serverName = config.serverName ?: "Jellyfin server"
    val host = config.baseUrl.orEmpty()
    IntegrationCard(
        modifier = Modifier.testTag("jellyfin-inuse-card"),
    ) {
        JellyfinCardHeader(inUse = true, badge = { inUseOwnerBadge(isOwner, link) })
        JellyfinCardNote()
        if (isOwner) {
            // A user name and host read "u · host"; with no user name, the host alone.
            val connectedValue = userName?.let { "$it · $host" } ?: host
            // The avatar letter is the user name's first character, uppercased, or 'J' when the
            // name is null or empty. The last argument is wrapped in remember so the same no-op
            // lambda is passed on every recomposition.
            JellyfinConnectionRow(
                serverName,
                connectedValue,
                (userName?.firstOrNull() ?: 'J').uppercase(),
                link,
                false,
                onSignInAgain,
                onRecheck,
                remember { {} },
            )
        } else {
            // Read-only: the server's identity only.
            IntegrationContentRow(
                style = IntegrationContentRowStyle.Filled,
            ) {
                IntegrationAvatar((serverName.firstOrNull() ?: 'J').uppercase())
                IntegrationIdentBlock(
                    title = serverName,
                    subtitle = host,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        JellyfinReadOnlyRow(check, onRecheck = onRecheck)

        // The section label is derived from the library status, so it changes with the summary
        // below it.
        IntegrationSectionLabel(libraryLabel(library))
        JellyfinLibrarySummary(library)

        // Only the owner sees and edits the remote address; other users get the read-only server
        // block above.
        if (isOwner) {
            // "Away from home": the owner's remote address.
            IntegrationSectionLabel("Away from home")
            JellyfinRemoteAddressRow(media, config)
        }

        IntegrationCardFooter("Learn more about Jellyfin", "https://jellyfin.org")
    }
}

/**
 * Shows the state of the Jellyfin settings check: the icon, headline and detail all follow the
 * same three states.
 */
@Composable
fun JellyfinReadOnlyRow(
    check: JellyfinSettingsCheck,
    onRecheck: () -> Unit,
) {
    val colors = Mac.colors
    val title = when (check) {
        JellyfinSettingsCheck.Checking -> "Checking Jellyfin's settings"
        is JellyfinSettingsCheck.Done ->
            if (check.report.isReadOnly) "Jellyfin is read-only" else "One change needed"
        is JellyfinSettingsCheck.Failed -> "Could not reach Jellyfin"
    }
    val detail: String? = when (check) {
        JellyfinSettingsCheck.Checking -> "Making sure every change from here on stays with you."
        is JellyfinSettingsCheck.Done -> check.report.summary
        is JellyfinSettingsCheck.Failed -> check.message
    }
    IntegrationContentRow {
        when (check) {
            JellyfinSettingsCheck.Checking -> {
                // The spinner sits centred in a fixed-width column.
                Box(
                    modifier = Modifier.width(JellyfinTokens.spinnerColumn),
                    contentAlignment = Alignment.Center,
                ) { IntegrationSpinner() }
            }
            is JellyfinSettingsCheck.Done -> IntegrationLeadIcon(
                glyph = if (check.report.isReadOnly) {
                    // The icon, its style and the title all follow isReadOnly, so they stay in
                    // agreement.
                    JellyfinGlyphs.checkmarkShieldFill
                } else {
                    MacGlyphs.exclamationTriangleFill
                },
                style = if (check.report.isReadOnly) {
                    IntegrationLeadIconStyle.Success
                } else {
                    IntegrationLeadIconStyle.Warning
                },
            )
            is JellyfinSettingsCheck.Failed -> IntegrationLeadIcon(
                glyph = JellyfinGlyphs.xmarkOctagonFill,
                style = IntegrationLeadIconStyle.Error,
            )
        }
        // The headline and the detail are read as one live statement.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = MacTokens.Spacing.sm)
                .semantics(mergeDescendants = true) {
                    // Polite announcements wait for current speech to finish, so the move from
                    // checking to a result is read without cutting anything off.
                    liveRegion = LiveRegionMode.Polite
                },
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = colors.primaryText,
                style = MacType.bodySemibold,
            )
            // A null detail leaves the title standing alone.
            if (detail != null) {
                // The summary or error message can be selected and copied, which helps when
                // passing it on.
                SelectionContainer {
                    Text(
                        detail,
                        color = colors.secondaryText,
                        style = MacType.footnote,
                    )
                }
            }
        }
        // The button is off while a check is running, so a second check cannot start before the
        // first reports back.
        IntegrationPlainButton(
            onClick = onRecheck,
            title = "Check Again",
            enabled = check != JellyfinSettingsCheck.Checking,
        )
    }
}

/** A Jellyfin library read that failed outright. */
@Composable
private fun JellyfinLibraryFailure(failure: String) {
    IntegrationIdentBlock(
        title = "Could not read Jellyfin’s library",
        subtitle = failure,
    )
}

/**
 * Failure row of the Jellyfin library summary: an error icon with the failure message beside it.
 */
@Composable
private fun RowScope.jellyfinLibrarySummaryRow(failure: String) {
    IntegrationLeadIcon(
        glyph = JellyfinGlyphs.xmarkOctagonFill,
        style = IntegrationLeadIconStyle.Error,
    )
    // The weight gives the failure text all the row width left after the icon.
    Box(modifier = Modifier.weight(1f)) {
        IntegrationHelp(text = failure) { JellyfinLibraryFailure(failure) }
    }
}

// Draws the library summary again for the same status.
@Composable
private fun jellyfinLibrarySummaryRecompose(status: JellyfinLibraryService.Status) {
    JellyfinLibrarySummary(status)
}

@Composable
private fun jellyfinRemoteAddressHint(remote: String?, colors: MacPalette) {
    // With no remote address saved, the hint tells members that saving an https address enables
    // away-from-home viewing; otherwise it names the saved address.
    val message =
        remote?.let { "Members away from home watch through $it." }
            ?: "Members can watch away from home once an https address for this Jellyfin is saved here."
    Text(message, style = MacType.callout, color = colors.secondaryText)
}

private fun setRemoteAddressText(state: MutableState<String>, value: String) {
    // Assigning the state value makes composables that read it recompose with the new text.
    state.value = value
}

// Submitting the address field saves whatever is typed in it.
private fun saveRemoteAddress(
    state: MutableState<String>,
    save: (String) -> Unit,
) = save(state.value)

// Row content for editing the remote address: field, save and, once an address is set, clear.
@Composable
private fun RowScope.JellyfinRemoteAddressRowContent(
    remote: String?,
    scope: CoroutineScope,
    media: MediaServices,
    config: JellyfinConfig,
    text: MutableState<String>,
    saving: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    IntegrationLeadIcon(
        glyph = MacGlyphs.globe,
        style = if (remote != null) {
            IntegrationLeadIconStyle.Success
        } else {
            IntegrationLeadIconStyle.Normal
        },
    )
    Box(Modifier.weight(1f)) {
        val rowText = text.value
        // These handlers are remembered so the field and buttons get the same lambda across
        // recompositions; a new one is made only when a listed key changes.
        val onTextChanged = remember(text) { { input: String -> setRemoteAddressText(text, input) } }
        val onConfirm = remember(scope, media, config, text) {
            { if (!saving.value && !text.value.isBlank()) saveRemoteAddress(scope, saving, failure, media, config, text, text.value) }
        }
        JellyfinTextField(
            value = rowText,
            onValueChange = onTextChanged,
            placeholder = "https address members can reach",
            label = "Remote address",
            onSubmit = onConfirm,
        )
    }
    if (saving.value) {
        IntegrationSpinner()
    }
    val onSavePressed = remember(scope, media, config, text) {
        { saveRemoteAddress(scope, saving, failure, media, config, text, text.value) }
    }
    // Disabled while a save runs, which blocks a second submit, and when the field is blank or
    // whitespace only.
    IntegrationPrimaryButton(
        title = "Save",
        onClick = onSavePressed,
        size = SolidButtonSize.Compact,
        enabled = !saving.value && !text.value.isBlank(),
    )
    // Clear appears only when a saved address exists, since there is nothing to remove otherwise.
    if (remote != null) {
        val onClearPressed = remember(scope, media, config, text) {
            { saveRemoteAddress(scope, saving, failure, media, config, text, value = "") }
        }
        IntegrationPlainButton(
            onClick = onClearPressed,
            title = "Clear",
            enabled = !saving.value,
        )
    }
}

/**
 * Status pill on the sign-in card.
 */
@Composable
private fun JellyfinSignInCardStatus(
    saved: JellyfinConnection?,
    colors: MacPalette,
    link: MutableState<JellyfinLinkState>,
) {
    // With a saved connection the pill shows the live link state; without one it shows a grey dot
    // at 60% alpha.
    if (saved != null) {
        JellyfinLinkBadge(link.value)
    } else {
        IntegrationStatusBadge(
            text = "Not connected",
            indicator = IntegrationBadgeIndicator.Dot(colors.secondaryText.copy(alpha = 0.6f)),
            tint = colors.secondaryText,
        )
    }
}

private fun JellyfinSignInCardDisconnectConfirmed(
    saved: JellyfinConnection,
    scope: CoroutineScope,
    disconnectError: MutableState<String?>,
    media: MediaServices,
    disconnectNote: MutableState<String?>,
    confirmDisconnect: MutableState<Boolean>,
) {
    disconnect(scope, disconnectError, media, disconnectNote, saved)
    // The confirmation flag is reset after the disconnect call returns, closing the prompt.
    confirmDisconnect.value = false
}

private fun JellyfinSignInCardSwitchChanged(
    confirmingSwitch: MutableState<Boolean>,
    value: Boolean,
) {
    confirmingSwitch.value = value
}

@Composable
private fun RowScope.JellyfinSignInCardContent(
    colors: MacPalette,
    navigator: SettingsPaneNavigator,
    media: MediaServices,
    generation: MutableIntState,
) {
    IntegrationLeadIcon(
        glyph = MacGlyphs.infoCircle,
        style = IntegrationLeadIconStyle.Normal,
    )
    Text(
        text = "No Jellyfin server connected",
        color = colors.secondaryText,
        style = MacType.body,
        modifier = Modifier.weight(1f),
    )
    val onSignInPressed = remember(navigator, media) {
        { openSignIn(navigator, media, generation) }
    }
    IntegrationPrimaryButton(
        title = "Sign In",
        onClick = onSignInPressed,
        size = SolidButtonSize.Compact,
    )
}

/** The sign-in card's body over the card's state: header, note, the saved connection's row or the sign-in row, the confirmations and the switch panel. */
@Composable
private fun ColumnScope.signInCardBody(
    colors: MacPalette,
    media: MediaServices,
    prepared: JellyfinSwitchReport?,
    connections: State<JellyfinConnection?>,
    link: MutableState<JellyfinLinkState>,
    navigator: SettingsPaneNavigator,
    scope: CoroutineScope,
    generationState: MutableIntState,
    confirmDisconnectState: MutableState<Boolean>,
    confirmingSwitchState: MutableState<Boolean>,
    disconnectErrorState: MutableState<String?>,
    disconnectNoteState: MutableState<String?>,
) {
    val savedConnection = connections.value
    val linkState by link
    var generation by generationState
    var confirmDisconnect by confirmDisconnectState
    var confirmingSwitch by confirmingSwitchState
    val disconnectError by disconnectErrorState
    val disconnectNote by disconnectNoteState

    // The header's trailing content appears only while a connection is saved.
    JellyfinCardHeader(false, badge = {
        savedConnection?.let { connection ->
            JellyfinSignInCardStatus(connection, colors, link)
        }
    })
    JellyfinCardNote()

    // Binding to a local val gives a non-null connection inside the else branch.
    when (val connection = savedConnection) {
        null -> {
            IntegrationContentRow(
                style = IntegrationContentRowStyle.Empty,
                content = {
                    JellyfinSignInCardContent(colors, navigator, media, generationState)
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
                    detail = "${connection.userName} · ${jellyfinHostLabel(connection.config.baseUrl)}",
                    initials = connection.userName.take(1).uppercase(),
                    link = linkState,
                    canDisconnect = true,
                    onSignInAgain = { openSignIn(navigator, media, generationState) },
                    onRetry = { generation++ },
                    onDisconnect = { confirmDisconnect = true },
                    onSwitchToJellyfin = if (linkState == JellyfinLinkState.Connected) {
                        { confirmingSwitch = true }
                    } else {
                        null
                    }
                )
                if (confirmDisconnect) {
                    JellyfinInlineConfirmation(
                        message = "Disconnect Jellyfin from this PC? ZallaVel revokes its key and forgets this sign-in. Plex stays the household’s media server. If Jellyfin can’t be reached, delete the key under Administration > API Keys.",
                        confirmTitle = "Disconnect",
                        destructive = true,
                        onCancel = { confirmDisconnect = false },
                        onConfirm = {
                            JellyfinSignInCardDisconnectConfirmed(connection, scope, disconnectErrorState, media, disconnectNoteState, confirmDisconnectState)
                        }
                    )
                }
            }
            disconnectError?.let {
                JellyfinLabel(text = it, glyph = JellyfinGlyphs.xmarkOctagon, style = MacType.subheadline, color = colors.errorText)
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
        learnMoreText = "Learn more about Jellyfin",
        learnMoreURL = "https://jellyfin.org"
    )
}

/**
 * Content of the sign-in page: shows the [JellyfinSignInSheet] for the
 * expected server, if any.
 */
@Composable
private fun jellyfinSignInPageContent(
    media: MediaServices,
    expectedServer: JellyfinConfig?,
    onDismiss: () -> Unit,
) {
    // A null expectedServer and the dismiss callback pass straight through; this page holds no
    // state itself.
    JellyfinSignInSheet(media, expectedServer = expectedServer, onDismiss = onDismiss)
}
