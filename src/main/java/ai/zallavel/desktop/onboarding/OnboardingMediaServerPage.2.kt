package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.jellyfin.JellyfinDiscovery
import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.integrations.JellyfinTextField
import ai.zallavel.desktop.integrations.jellyfinServerURL
import ai.zallavel.desktop.screens.AccountErrorNote
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Composable
private fun OnboardingJellyfinForm(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit,
    defaultAction: DefaultAction?,
) {
    val colors = Mac.colors
    val media = deps.media
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf("") }
    var userName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf<FormPhase>(FormPhase.Idle) }
    var discovery by remember { mutableStateOf<String?>(null) }
    var activation by remember { mutableStateOf<Activation>(Activation.Idle) }
    var showsMissing by remember { mutableStateOf(false) }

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
        if (!canSignIn) {
            showsMissing = true
            return
        }
        // Clears the earlier note and any previous library result before the new request starts.
        showsMissing = false
        phase = FormPhase.SigningIn
        activation = Activation.Idle

        scope.launch {
            when (
                val result =
                    media.activation.activateJellyfin(
                        addressText = address.trim(),
                        userName = userName.trim(),
                        password = password,
                    )
            ) {
                is MediaActivation.JellyfinSignedIn -> {
                    // The address is now the saved, reachable server: write it back
                    // over what was typed.
                    address = result.result.connection.config.baseUrl
                    phase = FormPhase.SignedIn(result.result)
                }
                MediaActivation.WrongServer -> {
                    phase = FormPhase.Failed("That isn't a Jellyfin server.")
                    // Each failed outcome ends by calling deactivate, after the phase is set.
                    media.activation.deactivate()
                }
                MediaActivation.Unreachable -> {
                    phase = FormPhase.Failed("Can't reach that address.")
                    media.activation.deactivate()
                }
                // These outcomes share one message about the name and password.
                MediaActivation.Plex, MediaActivation.NoToken, is MediaActivation.Failed -> {
                    phase = FormPhase.Failed(
                        "Couldn't sign in. Check the name and password and try again.",
                    )
                    media.activation.deactivate()
                }
            }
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
                    // Reads the signed-in server's libraries and records the result.
                    activation = Activation.Checking
                    scope.launch {
                        val shows =
                            try {
                                // Any exception here is reported as CouldNotRead, and the count
                                // below is then skipped.
                                deps.activate.invoke(media, deps)
                            } catch (_: Exception) {
                                // Only the library listing failed; report that so the
                                // page shows the could-not-read note.
                                activation = Activation.CouldNotRead
                                return@launch
                            }
                        // The count comes from the shows returned by the activate call.
                        activation = Activation.Activated(shows.count)
                    }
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

/** Where the sign-in form stands. */
private sealed interface FormPhase {
    /** Nothing sent yet: the sign-in form is showing. */
    data object Idle : FormPhase
    /** The sign-in request is in flight: the sign-in button is disabled. */
    data object SigningIn : FormPhase
    /** The sign-in did not succeed; the message says why. */
    data class Failed(val message: String) : FormPhase
    /** Signed in to the server. */
    data class SignedIn(val result: JellyfinSignInResult) : FormPhase
}

/** Where reading the signed-in server's libraries stands. */
private sealed interface Activation {
    /** Not begun yet. */
    data object Idle : Activation
    /**
     * Reading the libraries is in flight.
     */
    data object Checking : Activation
    /** Could not read the server's libraries. */
    data object CouldNotRead : Activation
    /** The libraries were read; this many shows were found. */
    data class Activated(val showCount: Int) : Activation
}
