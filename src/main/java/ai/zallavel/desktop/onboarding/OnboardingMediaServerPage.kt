package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.MediaHttpException
import ai.zallavel.core.media.MediaServerKind
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinDiscovery
import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.integrations.JellyfinGlyphs
import ai.zallavel.desktop.integrations.JellyfinLabel
import ai.zallavel.desktop.integrations.JellyfinTextField
import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.integrations.jellyfinDescribed
import ai.zallavel.desktop.integrations.jellyfinLibrarySummary
import ai.zallavel.desktop.integrations.jellyfinRethrowIfCancelled
import ai.zallavel.desktop.integrations.jellyfinServerURL
import ai.zallavel.desktop.screens.AccountErrorNote
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

// Media server onboarding page: a header, the server picker, and the Plex sign-in or
// Jellyfin form for the chosen server.
@Composable
internal fun OnboardingMediaServerPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    /** Footer action passed on to the Plex sign-in and the Jellyfin form; may be `null`. */
    defaultAction: DefaultAction? = null,
    /** Called when Plex sign-in completes. */
    onPlexSignedIn: () -> Unit = {},
) {
    val colors = Mac.colors
    val media = deps.media
    // Initialise on the saved server kind; without one, default to Plex.
    // A preview env override forces the Jellyfin state.
    var choice by
        remember {
            // Keyed to nothing, so this runs once per composition. Later changes to the saved
            // server do not reset the choice; only the picker does. Any value of the variable,
            // present at all, selects Jellyfin.
            mutableStateOf(
                when (System.getenv("ORGO_PREVIEW_JELLYFIN_STATE") != null) {
                    true -> MediaServerKind.JELLYFIN
                    // The saved kind may be null (nothing saved yet), hence the Plex fallback.
                    false -> media.activeServer.current.kind ?: MediaServerKind.PLEX
                },
            )
        }

    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both `when` blocks on `choice` must be exhaustive. A new `MediaServerKind` needs a
        // spacing here and a branch below.
        PageHeader(
            title = "Your Media Server",
            description =
                "ZallaVel checks your media server for what you already have and opens " +
                    "titles there to watch. Which one do you use?",
            descriptionMeasure = OnboardingTokens.descriptionMeasure,
            // The gap between the description and the picker depends on the chosen server.
            descriptionToAccessory =
                when (choice) {
                    MediaServerKind.JELLYFIN -> MacTokens.Spacing.md
                    MediaServerKind.PLEX -> MacTokens.Spacing.base
                },
        )

        // Segmented chooser between Plex and Jellyfin.
        CapsuleSegmentedPicker(
            options =
                listOf(
                    MediaServerKind.PLEX to MediaServerKind.PLEX.displayName,
                    MediaServerKind.JELLYFIN to MediaServerKind.JELLYFIN.displayName,
                ),
            selected = choice,
            onSelect = { choice = it },
            modifier = Modifier.padding(bottom = MacTokens.Spacing.base),
            width = OnboardingTokens.pageButton,
            verticalPadding = MacTokens.Dimension.none,
            textStyle = OnboardingType.bodySemibold,
        )

        // Scrollable area for the sign-in flows, faded at its scroll edges.
        val scroll = rememberScrollState()
        // The fade wraps the scrolling box and reads the same `scroll` state, so the edge fades
        // follow the inner scroll position.
        Box(modifier = Modifier.scrollFade(scroll)) {
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .verticalScroll(scroll)
                        // Bottom clearance below the last form control.
                        .padding(bottom = MacTokens.Spacing.sm),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Caps the form at the copy width. `TopCenter` above centres it when the page is
                // wider.
                Box(modifier = Modifier.widthIn(max = OnboardingTokens.pageCopy)) {
                    when (choice) {
                        // Picking Plex while Jellyfin is the saved server shows only the Settings
                        // pointer, so Plex sign-in is never offered over a saved Jellyfin server.
                        MediaServerKind.PLEX ->
                            if (media.activeServer.current is ActiveMediaServer.Jellyfin) {
                                // Jellyfin is the saved server; point to Settings instead of
                                // showing the Plex sign-in.
                                Text(
                                    text =
                                        "Jellyfin is your household’s media server. To go " +
                                            "back to Plex, use Settings → Integrations.",
                                    color = colors.ink(0.75f),
                                    textAlign = TextAlign.Center,
                                    style = OnboardingType.body,
                                )
                            } else {
                                OnboardingPlexSignIn(
                                    deps = deps,
                                    onAwaitingSignIn = onAwaitingSignIn,
                                    defaultAction = defaultAction,
                                    onSignedIn = onPlexSignedIn,
                                )
                            }
                        // Unlike Plex, the Jellyfin form is shown whatever server is saved. It
                        // takes no sign-in callback.
                        MediaServerKind.JELLYFIN ->
                            OnboardingJellyfinForm(deps, onAwaitingSignIn, defaultAction)
                    }
                }
            }
        }
    }
}

/**
 * The first onboarding page: a Plex header followed by the mandatory Plex sign-in block.
 *
 * [onAwaitingSignIn] is told whenever the sign-in block starts or stops waiting for a sign-in.
 */
@Composable
internal fun OnboardingPlexFirstPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    defaultAction: DefaultAction? = null,
) {
    val colors = Mac.colors
    // Whether the sign-in block is still waiting for a sign-in; picks the header description.
    var awaiting by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Until the sign-in block first reports, awaiting stays true and the longer description
        // shows.
        PageHeader(
            title = "Sign In to Plex",
            description =
                if (awaiting) {
                    "Plex Media Server installs next. Sign in now and it is linked to your Plex " +
                        "account from its first start, with nothing left to finish in the browser."
                } else {
                    "Plex Media Server installs next, linked to this account."
                },
            OnboardingTokens.descriptionMeasure,
        )
        Box(Modifier.widthIn(max = OnboardingTokens.pageCopy)) {
            // Remembered per onAwaitingSignIn so the sign-in block keeps the same callback across
            // recompositions and gets a new one only when the parent passes a different callback.
            val noteAwaiting =
                remember(onAwaitingSignIn) {
                    { isAwaiting: Boolean ->
                        awaiting = isAwaiting
                        // Local state is set first, so the header description follows the same
                        // change the parent is told about.
                        onAwaitingSignIn(isAwaiting)
                    }
                }
            // This page always passes firstSetup = true.
            OnboardingPlexSignIn(
                deps = deps,
                onAwaitingSignIn = noteAwaiting,
                defaultAction = defaultAction,
                firstSetup = true,
            )
        }
    }
}

@Composable
private fun OnboardingJellyfinForm(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit,
    defaultAction: DefaultAction?,
) {
    val colors = Mac.colors
    val media = deps.media
    val scope = rememberCoroutineScope()
    val addressCell = remember { mutableStateOf("") }
    var address by addressCell
    val userNameCell = remember { mutableStateOf("") }
    var userName by userNameCell
    var password by remember { mutableStateOf("") }
    val phaseCell = remember { mutableStateOf<FormPhase>(FormPhase.Idle) }
    var phase by phaseCell
    var discovery by remember { mutableStateOf<String?>(null) }
    val activationCell = remember { mutableStateOf<Activation>(Activation.Idle) }
    var activation by activationCell
    val showsMissingCell = remember { mutableStateOf(false) }
    var showsMissing by showsMissingCell
    // A preview stages its form state once, before the effects below first read the fields.
    remember { applyJellyfinPreviewState(addressCell, userNameCell, phaseCell, showsMissingCell, activationCell) }

    // The password is checked with isNotEmpty and sent untrimmed, so spaces count as part of it,
    // unlike the address and user name.
    val canSignIn = phase != FormPhase.SigningIn &&
        jellyfinServerURL(address) != null &&
        userName.isNotBlank() &&
        password.isNotEmpty()
    // Shown only after a press, and never while a request is in flight. When this is true, at
    // least one field is missing, so missingFields is never empty here.
    val missing = showsMissing && !canSignIn && phase != FormPhase.SigningIn

    // Only the first missing field gets the article: "the address, user name and password".
    val fields = listOfNotNull(
        if (jellyfinServerURL(address) == null) "the address" else null,
        if (userName.isBlank()) "user name" else null,
        if (password.isEmpty()) "password" else null,
    )
    // Only the first name that lacks "the " gets it. With the address valid and both others empty
    // this gives "the user name and password"; with all three missing it gives "the address, user
    // name and password".
    val named = fields.mapIndexed { index, f -> if (index == 0 && !f.startsWith("the ")) "the $f" else f }
    val missingFields = if (named.size <= 1) {
        named.joinToString()
    } else {
        named.dropLast(1).joinToString(", ") + " and " + named.last()
    }

    fun signIn() {
        // Nothing to send yet: surface the reason instead of a dead press.
        val url = jellyfinServerURL(address)
        if (!canSignIn || url == null) {
            showsMissing = true
            return
        }
        // Clears the earlier note and any previous library result before the new request starts.
        showsMissing = false
        phase = FormPhase.SigningIn
        activation = Activation.Idle

        scope.launch {
            val result =
                try {
                    media.jellyfinSignIn.run(url, userName.trim(), password)
                } catch (e: Exception) {
                    jellyfinRethrowIfCancelled(e)
                    AppLogger.warning("Onboarding: Jellyfin sign-in at $url failed: ${e.jellyfinDescribed}")
                    phase = FormPhase.Failed(
                        when {
                            e is IOException -> "Can't reach that address."
                            e is MediaHttpException && e.status == 401 ->
                                "Couldn't sign in. Check the name and password and try again."
                            // Jellyfin refused the account itself, e.g. not an administrator.
                            e is MediaHttpException && e.status == 403 -> e.jellyfinDescribed
                            else -> "That isn't a Jellyfin server."
                        },
                    )
                    return@launch
                }
            // The address is now the saved, reachable server: write it back
            // over what was typed.
            address = result.connection.config.baseUrl
            phase = FormPhase.SignedIn(result)
            activate(deps, media, scope, activationCell, result.connection)
        }
    }

    // Editing a field leaves the missing-field note (and a stale sign-in failure) behind.
    LaunchedEffect(Unit) {
        // drop(1) skips the value read when collection starts, so opening the form clears nothing.
        // Only address and user name edits reset the notes; password edits do not.
        snapshotFlow { address to userName }.drop(1).collect {
            showsMissing = false
            if (phase is FormPhase.Failed) {
                phase = FormPhase.Idle
                activation = Activation.Idle
            }
        }
    }

    // Prefill from the saved connection, then look for a server on the local network.
    LaunchedEffect(Unit) {
        // Fills only empty fields, so nothing the user has already typed is overwritten.
        media.jellyfinConnections.current?.let { saved ->
            if (address.isEmpty()) {
                address = saved.config.baseUrl
            }
            if (userName.isEmpty()) {
                userName = saved.userName
            }
        }
        val found = JellyfinDiscovery.find(media.mediaHttp)
        val first = found.firstOrNull()
        if (first == null) {
            // The "no server" note is only worth showing when no saved address filled the field.
            if (address.isEmpty()) {
                discovery = "No Jellyfin server answered on this network. Type its address."
            }
            return@LaunchedEffect
        }
        // Discovery returns later; the user may have typed an address by then, and that address
        // wins.
        if (address.isEmpty()) {
            address = first.address
        }
        // A single server with an empty name is called "a Jellyfin server".
        discovery = if (found.size == 1) {
            "Found ${first.name.ifEmpty { "a Jellyfin server" }} on this network."
        } else {
            "Found ${found.size} Jellyfin servers on this network: " +
                found.joinToString(", ") { it.name } + "."
        }
    }

    // Both must hold: the active server is Jellyfin and a saved Jellyfin connection exists.
    val alreadyConnected = media.activeServer.current is ActiveMediaServer.Jellyfin &&
        media.jellyfinConnections.current != null
    val awaiting = phase !is FormPhase.SignedIn && !alreadyConnected
    // Runs after every composition, so the default action always calls the latest signIn, which
    // sees the current field values.
    SideEffect {
        onAwaitingSignIn(awaiting)
        if (awaiting && defaultAction != null) {
            defaultAction.action = { signIn() }
        }
    }
    // Keeps the form from pinning an awaiting-sign-in flag the caller can no longer see.
    DisposableEffect(Unit) {
        // Clears the flag when this form leaves composition.
        onDispose { onAwaitingSignIn(false) }
    }

    val labelInk = colors.ink(0.7f)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
    ) {
        if (phase !is FormPhase.SignedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    Text("Server address", color = labelInk, style = OnboardingType.calloutMedium)
                    JellyfinTextField(
                        address,
                        { address = it },
                        "e.g. http://192.168.1.10:8096",
                        "Server address",
                    )
                    discovery?.let {
                        Text(it, color = labelInk, style = OnboardingType.callout)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    Text("User name", color = labelInk, style = OnboardingType.calloutMedium)
                    JellyfinTextField(
                        userName,
                        { userName = it },
                        "Administrator user name",
                        "User name",
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    Text("Password", color = labelInk, style = OnboardingType.calloutMedium)
                    JellyfinTextField(
                        password,
                        { password = it },
                        "Used once, never stored",
                        "Password",
                        true,
                        { signIn() },
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled only while signing in, not when fields are missing, so a press can
                    // show the missing-field note. The minimum width is buttonMinimum plus the
                    // padding on both sides.
                    SolidButton(
                        "Sign In",
                        { signIn() },
                        Modifier.widthIn(
                            min = OnboardingTokens.buttonMinimum + SolidButtonSize.Standard.horizontalPadding * 2,
                        ),
                        SolidButtonKind.Prominent,
                        enabled = phase != FormPhase.SigningIn,
                    )
                    // The spinner and note appear only for SigningIn; the library check after
                    // sign-in reports through activation instead.
                    if (phase == FormPhase.SigningIn) {
                        OnboardingSpinner(OnboardingTokens.smallSpinner)
                        Text(
                            "Signing in and checking your libraries",
                            color = colors.ink(0.6f),
                            style = OnboardingType.callout,
                        )
                    }
                }
                if (missing) {
                    AccountErrorNote("Fill in $missingFields")
                }
                (phase as? FormPhase.Failed)?.let {
                    AccountErrorNote(it.message)
                }
            }
        }
        // Copied to a local val because phase is a delegated var and can't be smart-cast to
        // SignedIn.
        val current = phase
        if (current is FormPhase.SignedIn) {
            SignedInBlock(
                current.result,
                activation,
                deps.isHouseholdOwner(),
                {
                    // Tries again to make the signed-in server the household's media server.
                    activate(deps, media, scope, activationCell, current.result.connection)
                },
                {
                    // Returns to the empty-state form and drops the library result, so the next
                    // sign-in starts fresh.
                    phase = FormPhase.Idle
                    activation = Activation.Idle
                },
            )
        }
    }
}

/** Stores the form's activation state. */
private fun setActivation(cell: MutableState<Activation>, value: Activation) {
    cell.value = value
}

/**
 * Makes the given Jellyfin connection the household's media server, unless it
 * already is. The switch runs in [scope]; its outcome lands in [cell].
 */
private fun activate(
    deps: OnboardingDeps,
    media: MediaServices,
    scope: CoroutineScope,
    cell: MutableState<Activation>,
    connection: JellyfinConnection,
) {
    // Only the household owner may switch the media server.
    if (!deps.isHouseholdOwner()) return
    val active = media.activeServer.current
    // A matching serverId means this server is already active, so no switch runs and the cell
    // skips Working.
    if (active is ActiveMediaServer.Jellyfin &&
        active.config.serverId == connection.config.serverId
    ) {
        setActivation(cell, Activation.Active)
        return
    }
    // Set before launching so the form shows progress while the switch runs.
    setActivation(cell, Activation.Working)
    scope.launch {
        val outcome = try {
            val config = connection.config
            val client = JellyfinClient(
                baseUrl = config.baseUrl,
                serverId = config.serverId,
                http = media.mediaHttp,
                keychain = media.jellyfinKeychain,
            )
            val report = media.jellyfinSwitch.prepare(config, connection.userId, client)
            // Needs prepare's report, so it must run second. A throw from either call leaves the
            // form Failed.
            media.jellyfinSwitch.makeActive(config, report)
            Activation.Active
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, so it goes to this call
            // before anything is logged or reported as failure.
            jellyfinRethrowIfCancelled(e)
            AppLogger.warning(
                "Onboarding: Jellyfin could not be made the household's media server: ${e.jellyfinDescribed}"
            )
            Activation.Failed(
                "Signed in, but Plex is still the household’s media server: ${e.jellyfinDescribed}"
            )
        }
        setActivation(cell, outcome)
    }
}

/**
 * The "connected" block shown once signed in. It names the linked server (falling back to
 * "Jellyfin") and the signed-in user, offers Change account unless the activation is still
 * working, then renders the per-server content.
 */
@Composable
private fun SignedInBlock(
    result: JellyfinSignInResult,
    activation: Activation,
    isOwner: Boolean,
    onRetry: () -> Unit,
    onChangeAccount: () -> Unit,
) {
    // While activation is Working the account action is hidden, so onChangeAccount can't fire
    // until activation settles.
    MediaServerSignedInBlock(
        title = result.connection.config.serverName ?: "Jellyfin",
        subtitle = "Signed in as " + result.connection.userName,
        onChangeAccount = onChangeAccount,
        changeEnabled = activation != Activation.Working,
    ) {
        // Only the content receives isOwner and onRetry; the header depends on activation alone.
        SignedInBlockContent(result, activation, isOwner, onRetry)
    }
}

// Signed-in block of the media server onboarding page, with its title, subtitle,
// account change button and optional details content.
@Composable
internal fun MediaServerSignedInBlock(
    title: String,
    subtitle: String,
    onChangeAccount: () -> Unit,
    changeEnabled: Boolean = true,
    details: (@Composable () -> Unit)?,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.wash(0.08F), RoundedCornerShape(MacTokens.Corner.md))
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                IntegrationGlyphs.checkmarkCircleFill,
                size = MacTokens.IconSize.base,
                tint = colors.successText,
            )
            // Merging title and subtitle into one live region makes screen readers announce them
            // together, politely, whenever they change; weight(1F) takes the leftover width so the
            // button stays at the trailing edge.
            Column(
                modifier = Modifier
                    .weight(1F)
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            ) {
                Text(
                    text = title,
                    style = OnboardingType.bodySemibold,
                    color = colors.ink(1F),
                )
                Text(
                    text = subtitle,
                    style = OnboardingType.callout,
                    color = colors.ink(0.8F),
                )
            }
            // When changeEnabled is false the button stays visible but cannot be pressed.
            SolidButton(
                label = "Change Account",
                onClick = onChangeAccount,
                size = SolidButtonSize.Compact,
                enabled = changeEnabled,
            )
        }
        // The divider is drawn only when details exist, so a block without them ends at the row.
        if (details != null) {
            // A one-border-high box in faint ink serves as the divider; the column's spacing keeps
            // it the same gap from the row and the details.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MacTokens.Border.base)
                    .background(colors.ink(0.15F)),
            )
            details()
        }
    }
}

/**
 * The status line for the media server activation. Idle, working and active
 * states use the ink colour; only a failed activation is shown in the error
 * colour. When idle, nothing is shown to the household owner.
 */
@Composable
private fun ActivationLine(activation: Activation, isOwner: Boolean) {
    val colors = Mac.colors
    val copyStyle = OnboardingType.callout

    // The failed case has no fixed text: it shows the message carried by the activation, with an
    // error glyph.
    when (activation) {
        // This if has no else, so for the owner the idle case draws nothing.
        Activation.Idle -> if (!isOwner) {
            Text("Your household owner chooses the household’s media server.", color = colors.ink(0.8f), style = copyStyle)
        }
        // The spinner and text are centred vertically so the small spinner lines up with the
        // callout text.
        Activation.Working -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        ) {
            OnboardingSpinner(OnboardingTokens.smallSpinner)
            Text(
                "Making Jellyfin your household’s media server and copying your watched history",
                color = colors.ink(0.8f),
                style = copyStyle,
            )
        }
        Activation.Active -> Text("Jellyfin is now your household’s media server.", color = colors.ink(0.8f), style = copyStyle)
        is Activation.Failed -> JellyfinLabel(
            activation.message,
            JellyfinGlyphs.xmarkOctagonFill,
            copyStyle,
            colors.errorText,
        )
    }
}

/**
 * What the signed-in block shows under its header: the server's libraries, where making it the
 * household's media server stands and, after a failure, a way to try again.
 */
@Composable
private fun SignedInBlockContent(
    result: JellyfinSignInResult,
    activation: Activation,
    isOwner: Boolean,
    onRetry: () -> Unit,
) {
    Text(jellyfinLibrarySummary(result.libraryNames), color = Mac.colors.ink(0.8f), style = OnboardingType.callout)
    ActivationLine(activation, isOwner)
    if (activation is Activation.Failed) {
        SolidButton("Try Again", onRetry, kind = SolidButtonKind.Prominent, size = SolidButtonSize.Compact)
    }
}
