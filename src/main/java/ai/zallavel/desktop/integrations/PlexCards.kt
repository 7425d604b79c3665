package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexConnectionState
import ai.zallavel.core.media.plex.PlexLibrary
import ai.zallavel.core.media.plex.PlexServer
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexUser
import ai.zallavel.core.pipeline.watchlist.refreshPlexLibraryIndex
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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

@Composable
fun PlexIntegrationCard(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
    isInUse: Boolean,
    isAuthenticating: MutableState<Boolean>,
    authError: MutableState<String?>,
) {
    val plex = media.plex
    val settings = media.settings

    val connectionStateRaw = plex.connectionState.collectAsState()
    val connectionState by connectionStateRaw
    val serversRaw = plex.servers.collectAsState()
    val servers by serversRaw
    // Kept as State objects rather than delegated values, so the card content reads their current
    // values itself.
    val selectedServerRaw = plex.selectedServer.collectAsState()
    val librariesRaw = plex.libraries.collectAsState()
    val libraryItemCountsRaw = plex.libraryItemCounts.collectAsState()
    val userRaw = plex.user.collectAsState()

    val isDemoMode = settings.isDemoMode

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
        disposePinJobs(pinJobs)
    }

    IntegrationCard(
        content = {
            PlexIntegrationCardContent(
                isInUse, isDemoMode, media, plex, settings, isAuthenticating, scope, plexState, authError,
                connectionStateRaw, pinCode, userRaw, selectedServerRaw, serversRaw, secondsRemaining,
                codeCopied, pinJobs, isRequestingCode, librariesRaw, libraryItemCountsRaw, this,
            )
        },
    )
}

@Composable
private fun PlexConnectedRow(
    name: String,
    initialsSource: String,
    subtitle: String,
    onRefresh: () -> Unit,
    onDisconnect: () -> Unit,
    serverPicker: (@Composable () -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        IntegrationContentRow(style = IntegrationContentRowStyle.Filled) {
            PlexConnectedRowContent(initialsSource, name, subtitle, onRefresh, onDisconnect)
        }
        // When no picker is given, nothing is added below the row, so no extra spacing appears.
        serverPicker?.invoke()
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlexRefreshButton(onClick: () -> Unit) {
    TooltipArea(tooltip = refreshConnectionsTooltipContent) {
        PlexRefreshButtonContent(onClick)
    }
}

// First letters of the first two words, or the first two characters when there is only one word.
private fun plexInitials(name: String): String {
    // Splitting on single spaces leaves empty strings for repeated spaces, so they are filtered
    // out before words are counted.
    val parts = name.split(" ").filter { it.isNotEmpty() }
    // For example, "Living Room" gives "LR" and "plex" gives "PL". An empty name gives an empty
    // string.
    return if (parts.size >= 2) "${parts[0].take(1)}${parts[1].take(1)}".uppercase() else name.take(2).uppercase()
}

@Composable
private fun PlexConnectAccountButton(
    isRequesting: Boolean,
    onClick: () -> Unit,
) {
    if (isRequesting) {
        // While a request runs, the spinner is overlaid on the plain button, inset by the compact
        // horizontal padding so it lands over the blank leading image slot.
        Box(contentAlignment = Alignment.CenterStart) {
            IntegrationPlainButton(
                title = "Connect account",
                onClick = onClick,
                leading = PlexGlyphs.blank,
            )
            IntegrationSpinner(
                size = PlexCardTokens.miniSpinner,
                modifier = Modifier.padding(start = SolidButtonSize.Compact.horizontalPadding),
            )
        }
    } else {
        IntegrationPrimaryButton(
            title = "Connect account",
            onClick = onClick,
            size = SolidButtonSize.Compact,
        )
    }
}

@Composable
private fun PlexServerPicker(
    options: List<Pair<String, String>>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // Show a placeholder entry when the selected id is not among the options.
    val shown = if (options.any { it.first == selectedId }) {
        options
    } else {
        // The placeholder reuses selectedId, so the picker always has an entry matching its
        // selection. It goes first in the list.
        listOf(selectedId to "Select a server...") + options
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Server:",
            style = MacType.body,
            color = Mac.colors.secondaryText,
        )
        // Picking the already selected id, including the placeholder, never calls onSelect. The
        // filter lambda is remembered so it keeps its identity until selectedId or onSelect
        // changes.
        OrgoOptionPicker(
            options = shown,
            selected = selectedId,
            onSelect = remember(selectedId, onSelect) {
                { id: String -> if (id != selectedId) onSelect(id) }
            },
            modifier = Modifier.width(PlexCardTokens.serverPickerWidth),
        )
        // Takes the leftover width so the picker stays left-aligned.
        Spacer(
            Modifier.weight(1f, fill = false),
        )
    }
}

private fun plexLibraryTiles(libs: List<PlexLibrary>, counts: Map<String, Int>): List<IntegrationStat> {
    val movies = libs.filter { it.type == "movie" }
    // Show libraries whose title mentions "anime" get their own tile.
    val anime = libs.filter { it.type == "show" && it.title.contains("anime", ignoreCase = true) }
    // Complement of the anime filter, so each show library counts in exactly one tile.
    val shows = libs.filter { it.type == "show" && !it.title.contains("anime", ignoreCase = true) }

    fun total(group: List<PlexLibrary>): String {
        val sum = group.sumOf { counts[it.key] ?: 0 }
        // Libraries missing from counts add 0, and a zero total shows "—"; otherwise 12345 renders
        // as "12,345" in the default locale.
        return if (sum > 0) "%,d".format(sum) else "—"
    }

    return buildList {
        add(IntegrationStat(PlexGlyphs.film, total(movies), "Movies"))
        add(IntegrationStat(PlexGlyphs.tv, total(shows), "TV Shows"))
        // Movies and TV Shows tiles always appear, Anime only when it matches a library.
        if (anime.isNotEmpty()) add(IntegrationStat(PlexGlyphs.tv, total(anime), "Anime"))
    }
}

/**
 * Offers to switch the household back to Plex. The action is confirmed
 * inline with its consequence instead of being applied on one click.
 */
@Composable
private fun PlexSwitchBackRow(media: MediaServices, config: JellyfinConfig) {
    val colors = Mac.colors
    val switchingBack = remember { mutableStateOf(false) }
    val confirmSwitchBack = remember { mutableStateOf(false) }
    // Null means no error. Any non-null text is shown under the button.
    val switchBackError: MutableState<String?> = remember { mutableStateOf(null as String?) }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while a switch runs or the confirmation is open, so repeated clicks
                // can't start a second switch or stack prompts.
                IntegrationPrimaryButton(title = "Switch Back to Plex\u2026", onClick = { confirmSwitchBack.value = true }, size = SolidButtonSize.Compact, enabled = !switchingBack.value && !confirmSwitchBack.value)
                if (switchingBack.value) {
                    IntegrationSpinner(PlexCardTokens.smallSpinner)
                }
            }
            val errorMessage = switchBackError.value
            if (errorMessage != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    MacGlyph(glyph = PlexGlyphs.xmarkOctagon, size = MacTokens.IconSize.sm, tint = colors.errorText)
                    Text(text = errorMessage, color = colors.errorText, style = MacType.subheadline)
                }
            }
        }
        // Cancel clears this flag, which re-enables the button.
        if (confirmSwitchBack.value) {
            // Keyed on media and config so the handler is rebuilt when either changes rather than
            // keeping the first ones it captured. The state holders need no key because remember
            // keeps them the same objects across recompositions.
            val onConfirm = remember(media, config) {
                {
                    setConfirmSwitchBack(confirmSwitchBack, false)
                    setSwitchingBack(switchingBack, true)
                    setSwitchBackError(switchBackError, null)
                    // Receives the state holders themselves, not their current values.
                    media.scope.launch { plexSwitchBackReturn(media, config, switchBackError, switchingBack) }
                    Unit
                }
            }
            PlexInlineConfirmation(message = "Switch the household back to Plex? Every iPhone opens Watch Now in Plex again, and where everyone stopped in Jellyfin comes along. Nothing in Jellyfin changes.", confirmTitle = "Switch to Plex", onCancel = { confirmSwitchBack.value = false }, onConfirm = onConfirm)
        }
    }
}

private val POLL_INTERVAL_MS: Long = 5_000L

internal fun cancelPolling(jobs: PlexPinJobs) {
    jobs.poll?.cancel()
    jobs.poll = null
    jobs.countdown?.cancel()
    jobs.countdown = null
}

// Ticks the PIN lifetime down once per second and expires the PIN when it reaches zero.
private fun startCountdown(
    jobs: PlexPinJobs,
    scope: CoroutineScope,
    isAuthenticating: MutableState<Boolean>,
    authError: MutableState<String?>,
    secondsRemaining: MutableIntState,
    pinCode: MutableState<String?>,
) {
    // Cancelling any previous countdown first keeps two loops from each subtracting a second per
    // tick.
    jobs.countdown?.cancel()
    jobs.countdown = scope.launch {
        while (isActive && secondsRemaining.intValue > 0) {
            delay(1000)
            secondsRemaining.intValue -= 1
        }
        // The isActive check keeps a cancelled countdown, such as after a successful sign-in, from
        // reporting the PIN as expired.
        if (isActive && secondsRemaining.intValue <= 0) {
            cancelPolling(jobs)
            pinCode.value = null
            isAuthenticating.value = false
            authError.value = "PIN expired. Please try again."
        }
    }
}

private fun startPolling(
    jobs: PlexPinJobs,
    scope: CoroutineScope,
    plex: PlexService,
    isAuthenticating: MutableState<Boolean>,
    secondsRemaining: MutableIntState,
    pinCode: MutableState<String?>,
    pinId: Int,
) {
    // Only one poll loop may run; a restart replaces the old one.
    jobs.poll?.cancel()
    jobs.poll = scope.launch {
        // Polling ends once the countdown hits zero. The first check comes one interval after
        // start, so a 60 s PIN gets about 12 checks.
        while (isActive && secondsRemaining.intValue > 0) {
            delay(POLL_INTERVAL_MS)
            try {
                if (plex.checkAuthentication(pinId)) {
                    isAuthenticating.value = false
                    pinCode.value = null
                    // This also cancels the countdown, so the expiry message cannot appear after a
                    // successful sign-in.
                    cancelPolling(jobs)
                    refreshPlexLibraryIndex(PipelineGraph.watchlist)
                    return@launch
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Network or server errors are not fatal; the next interval retries.
                AppLogger.debug("Plex polling attempt failed: ${error.localizedDescriptionText()}")
            }
        }
    }
}

@Composable
private fun PlexInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Mac.colors
    val buttons = @Composable {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            SolidButton("Cancel", onClick = onCancel, size = SolidButtonSize.Compact)
            SolidButton(confirmTitle, onClick = onConfirm, kind = SolidButtonKind.Destructive, size = SolidButtonSize.Compact)
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.base),
    ) {
        PlexInlineConfirmationContent(colors, message, buttons)
    }
}

internal fun requestPlexCode(
    scope: kotlinx.coroutines.CoroutineScope,
    authError: MutableState<String?>,
    plex: PlexService,
    isAuthenticating: MutableState<Boolean>,
    isRequestingCode: MutableState<Boolean>,
    pinCode: MutableState<String?>,
    secondsRemaining: MutableIntState,
    jobs: PlexPinJobs,
) {
    scope.launch {
        isRequestingCode.value = true
        // Clears any earlier error so that a new attempt starts without a stale message.
        authError.value = null
        try {
            val start = plex.startAuthentication()
            pinCode.value = start.pinCode
            // Copying the PIN is best effort; a missing clipboard must not stop sign-in.
            runCatching {
                val data = StringSelection(start.pinCode)
                Toolkit.getDefaultToolkit().systemClipboard.setContents(data, null)
            }
            // Both flags and the remaining seconds are set before countdown and polling start, so
            // the countdown begins from the full expiresIn value.
            isAuthenticating.value = true
            isRequestingCode.value = false
            secondsRemaining.intValue = start.expiresIn
            startCountdown(jobs, scope, isAuthenticating, authError, secondsRemaining, pinCode)
            startPolling(jobs, scope, plex, isAuthenticating, secondsRemaining, pinCode, start.pinId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Resets the requesting flag on failure so that it does not stay set after an error.
            isRequestingCode.value = false
            authError.value = e.localizedDescriptionText()
            AppLogger.error("Plex authentication error: $e")
        }
    }
}

internal fun disconnectPlex(plex: PlexService, settings: SettingsStore) {
    plex.disconnect()
    // Destination mappings are cleared together with the connection so that none outlive it.
    settings.plexDestinationMappings = emptyList()
}

/** Sum the counts discovered for these libraries (missing ones count as zero), formatted; an en dash when the sum is zero. */
private fun total(counts: Map<String, Int>, libs: List<PlexLibrary>): String {
    // For example, counts {"a": 1200, "b": 34} with libraries a, b and c give 1234, which is
    // "1,234" in an English locale.
    val count = libs.sumOf { counts[it.key] ?: 0 }
    return if (count > 0) NumberFormat.getIntegerInstance().format(count) else "\u2013"
}

private fun switchingBackOf(switchingBack: MutableState<Boolean>): Boolean = switchingBack.value

private fun setSwitchingBack(switchingBack: MutableState<Boolean>, value: Boolean) {
    switchingBack.value = value
}

private fun confirmSwitchBackOf(confirmSwitchBack: MutableState<Boolean>): Boolean = confirmSwitchBack.value

private fun setConfirmSwitchBack(confirmSwitchBack: MutableState<Boolean>, value: Boolean) {
    confirmSwitchBack.value = value
}

private fun switchBackErrorOf(switchBackError: MutableState<String?>): String? = switchBackError.value

private fun setSwitchBackError(switchBackError: MutableState<String?>, value: String?) {
    switchBackError.value = value
}

/** Marks the card title as a heading for accessibility. */
private fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

/** Stops the PIN countdown and polling when the card leaves the composition. */
private fun DisposableEffectScope.disposePinJobs(jobs: PlexPinJobs): DisposableEffectResult =
    onDispose { cancelPolling(jobs) }

/** Badge slot handed to the card heading. */
@Composable
private fun HeadingBadge(badgeState: PlexBadgeState) {
    badgeState.Badge()
}

private fun selectServer(
    servers: State<List<PlexServer>>,
    media: MediaServices,
    plex: PlexService,
    id: String,
) {
    // An id that is not in the current server list is ignored.
    val server = servers.value.firstOrNull { it.id == id } ?: return
    // Selection runs in the media scope rather than in the caller.
    media.scope.launch { plex.selectServer(server) }
}

@Composable
private fun PlexServerSection(
    servers: State<List<PlexServer>>,
    media: MediaServices,
    plex: PlexService,
    selectedServer: State<PlexServer?>,
) {
    PlexServerPicker(
        servers.value.map { it.id to it.name },
        selectedServer.value?.id ?: "",
        { id -> selectServer(servers, media, plex, id) },
    )
}

private var copyResetJob: Job? = null

private fun copyCode(code: String, scope: CoroutineScope, codeCopied: MutableState<Boolean>) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(code), null)
    codeCopied.value = true
    copyResetJob?.cancel()
    copyResetJob = scope.launch {
        // Clears the copied indicator two seconds after the latest copy.
        delay(2_000)
        codeCopied.value = false
    }
}

// Row contents of the Plex integration card: the rows shown for an expired
// sign-in, a lost server connection, a missing account and an error.
@Composable
private fun RowScope.PlexExpiredContent(
    userState: State<PlexUser?>,
    onConnectPlex: () -> Unit,
    onRemovePlex: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
    // Reading the State inside this row means a change to the signed-in user recomposes this row.
    // A missing user or email leaves the secondary line empty.
    val plexUser by userState
    // The weight(1f) lets the text take the remaining row width, so the buttons sit at the
    // trailing edge.
    IntegrationIdentBlock(
        title = "Your Plex sign-in expired",
        subtitle = plexUser?.email.orEmpty(),
        modifier = Modifier.weight(1f),
    )
    IntegrationPrimaryButton(
        title = "Connect account",
        onClick = onConnectPlex,
        size = SolidButtonSize.Compact,
    )
    IntegrationPlainButton(
        title = "Remove",
        leading = MacGlyphs.trash,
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
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Warning)
    val selected by selectedServerState
    val plexUser by userState
    // With no selected server, the title falls back to "Server is not responding". A missing user
    // shows as "unknown".
    IntegrationIdentBlock(
        title = selected?.name ?: "Server is not responding",
        subtitle = "Signed in as ${plexUser?.username ?: "unknown"} · connection lost",
        modifier = Modifier.weight(1f),
    )
    // Retry runs the same connect action as signing in again.
    IntegrationCompactButton(title = "Retry", onClick = onConnectPlex)
    IntegrationDestructiveButton(title = "Disconnect", onClick = onRemovePlex)
}

@Composable
private fun RowScope.PlexNoAccountContent(
    isRequesting: Boolean,
    onConnectPlex: () -> Unit,
) {
    IntegrationLeadIcon(MacGlyphs.infoCircle, IntegrationLeadIconStyle.Normal)
    Text(
        text = "No Plex account connected",
        style = MacType.body,
        color = Mac.colors.secondaryText,
        modifier = Modifier.weight(1f),
    )
    PlexConnectAccountButton(isRequesting = isRequesting, onClick = onConnectPlex)
}

@Composable
private fun RowScope.PlexErrorContent(error: String) {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
    // The error text is shown exactly as given, with no action offered.
    Text(
        text = error,
        style = MacType.caption,
        color = Mac.colors.secondaryText,
        modifier = Modifier.weight(1f),
    )
}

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
        HeadingBadge(badgeState)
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
            val onRefresh: () -> Unit = remember(media, plex) { { media.scope.launch { refreshPlexServers(plex) } } }
            val onDisconnect = remember(plex, settings) { PlexDisconnectAction(plex, settings) }
            // Picker is only shown when there is more than one server.
            val serverPicker: (@Composable () -> Unit)? = if (serversState.value.size > 1) {
                { PlexServerSection(serversState, media, plex, selectedServerState) }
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
            val onCopy = remember(pinCode, scope) { { copyCode(pinCode, scope, codeCopiedState) } }
            val onOpenLink = remember(media) { { media.opener.open("https://plex.tv/link"); Unit } }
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
                PlexExpiredContent(
                    userState,
                    PlexRequestCodeAction(scope, authError, plex, isAuthenticating, isRequestingCodeState, pinCodeState, secondsRemainingState, jobs),
                    PlexDisconnectAction(plex, settings),
                )
            }
        }

        // Server offline recovery
        badgeState == PlexBadgeState.ServerOffline -> {
            IntegrationContentRow(style = IntegrationContentRowStyle.Warning) {
                PlexServerLostContent(
                    selectedServerState,
                    userState,
                    PlexRequestCodeAction(scope, authError, plex, isAuthenticating, isRequestingCodeState, pinCodeState, secondsRemainingState, jobs),
                    PlexDisconnectAction(plex, settings),
                )
            }
        }

        // Sign-in link
        else -> {
            IntegrationContentRow(style = IntegrationContentRowStyle.Empty) {
                PlexNoAccountContent(
                    isRequestingCodeState.value,
                    PlexRequestCodeAction(scope, authError, plex, isAuthenticating, isRequestingCodeState, pinCodeState, secondsRemainingState, jobs),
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
            PlexErrorContent(errMsg)
        }
    }

    // ── Stats row ─────────────────────────────────────────────────────────────
    if (connectionState.value.isConnected && librariesState.value.isNotEmpty()) {
        IntegrationSectionLabel(text = "Your libraries")
        IntegrationStatTileGrid(tiles = plexLibraryTiles(librariesState.value, countsState.value))
    }

    // ── Footer link ────────────────────────────────────────────────────────────
    IntegrationCardFooter(learnMoreText = "Learn more about Plex", learnMoreURL = "https://www.plex.tv")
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
        title = name,
        subtitle = subtitle,
        modifier = Modifier.weight(1f),
    )
    PlexRefreshButton(onClick = onRefresh)
    IntegrationDestructiveButton(title = "Disconnect", onClick = onDisconnect)
}

@Composable
private fun PlexRefreshButtonContent(onClick: () -> Unit) {
    IntegrationPlainButton(
        title = "Refresh",
        onClick = onClick,
        leading = PlexGlyphs.arrowClockwise,
    )
}

@Composable
private fun PlexDeviceCodeRow(
    code: String,
    timeRemaining: String,
    copied: Boolean,
    onCopy: () -> Unit,
    onOpenLink: () -> Unit,
) {
    IntegrationContentRow {
        Box(Modifier.width(PlexCardTokens.pinIconColumn), contentAlignment = Alignment.Center) {
            MacGlyph(PlexGlyphs.numberSquareFill, MacTokens.IconSize.md, tint = Mac.colors.accent)
        }
        IntegrationIdentBlock(
            title = code,
            subtitle = "Open plex.tv/link and enter this PIN · expires in $timeRemaining",
            modifier = Modifier.weight(1f),
        )
        // The label reads "Copied!" for as long as the caller keeps copied true.
        SolidButton(
            onClick = onCopy,
            label = if (copied) "Copied!" else "Copy PIN",
            size = SolidButtonSize.Compact,
        )
        SolidButton(
            onClick = onOpenLink,
            label = "Open plex.tv/link",
            kind = SolidButtonKind.Prominent,
            size = SolidButtonSize.Compact,
        )
    }
}

@Composable
fun PlexInactiveCard(media: MediaServices, navigator: SettingsPaneNavigator, jellyfin: JellyfinConfig) {
    IntegrationCard {
        // The heading's role badge already reads "Not in use".
        PlexCardHeading(inUse = false) {}
        // Falls back to a generic name when the configured server has none.
        val server = jellyfin.serverName ?: "Jellyfin"
        Text(
            "$server is the household’s media server, so ZallaVel makes no Plex requests. " +
                "Plex keeps running and nothing in it has changed.",
            color = Mac.colors.tertiaryText,
            style = MacType.subheadline,
        )
        // Non-owners get the explanation only, with no way to switch back.
        if (media.household.isHouseholdOwner) {
            PlexSwitchBackRow(media, jellyfin)
        }
    }
}

// Content of the inline confirmation's BoxWithConstraints: message and buttons side by side
// when there is room for two d280 columns, otherwise stacked with the buttons right-aligned.
@Composable
private fun BoxWithConstraintsScope.PlexInlineConfirmationContent(
    colors: MacPalette,
    message: String,
    buttons: @Composable () -> Unit,
) {
    // The threshold is two d280 widths so that the message can keep its d280 minimum and still
    // leave about d280 for the buttons.
    if (maxWidth >= MacTokens.Dimension.d280 + MacTokens.Dimension.d280) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the message whatever width the buttons leave, and the d280 minimum
            // stops it from shrinking to a sliver.
            Text(
                text = message,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = MacTokens.Dimension.d280),
                color = colors.primaryText,
                style = MacType.body,
            )
            buttons()
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted Spacer takes up the leftover width, which pushes the buttons to the
                // right edge.
                Spacer(Modifier.weight(1f))
                buttons()
            }
        }
    }
}
