package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaServerKind
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.integrations.jellyfinDescribed
import ai.zallavel.desktop.integrations.jellyfinLibrarySummary
import ai.zallavel.desktop.integrations.jellyfinRethrowIfCancelled
import ai.zallavel.desktop.integrations.jellyfinServerURL
import ai.zallavel.desktop.theme.Mac
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun OnboardingMediaServerPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    defaultAction: DefaultAction,
    onPlexSignedIn: () -> Unit,
) {
    // Plex is the preselected server kind.
    var choice by remember { mutableStateOf(MediaServerKind.PLEX) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        MediaServerKindPicker(selection = choice, onSelect = { choice = it })
        // Switching kinds removes the other form from the tree, which discards its entered fields
        // and, for Jellyfin, clears the awaiting-sign-in flag.
        if (choice == MediaServerKind.JELLYFIN) {
            OnboardingJellyfinForm(deps, onAwaitingSignIn, defaultAction)
        } else {
            OnboardingPlexSignIn(deps, onAwaitingSignIn, defaultAction, onSignedIn = onPlexSignedIn)
        }
    }
}

@Composable
fun OnboardingPlexFirstPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    defaultAction: DefaultAction,
) {
    var awaiting by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The prompt is hidden while a Plex sign-in is awaited; the flag is tracked here and still
        // forwarded to the caller.
        if (!awaiting) {
            Text("Sign in to Plex to continue.", style = OnboardingType.body, color = Mac.ink3)
        }
        OnboardingPlexSignIn(
            deps = deps,
            onAwaitingSignIn = {
                awaiting = it
                onAwaitingSignIn(it)
            },
            defaultAction = defaultAction,
        )
    }
}

@Composable
private fun OnboardingJellyfinForm(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit,
    defaultAction: DefaultAction,
) {
    val media = deps.mediaServices
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf("") }
    var userName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf<FormPhase>(FormPhase.Idle) }
    var activation by remember { mutableStateOf<Activation>(Activation.Starting("Preparing your library…")) }

    // Set when Sign In is pressed (or Enter hit) while a field is still missing; the missing ones are then listed.
    var showsMissing by remember { mutableStateOf(false) }

    val url = jellyfinServerURL(address)
    val filledName = userName.trim()
    val filledPassword = password
    // The password is checked untrimmed and sent exactly as typed; only the username is trimmed,
    // so a name of spaces counts as missing.
    val canSignIn = url != null && filledName.isNotEmpty() && filledPassword.isNotEmpty()

    fun activate(connection: JellyfinConnection) {
        // Set before launching so the status line and the disabled Change Account appear at once,
        // not after the first progress report.
        activation = Activation.Preparing("Preparing your library…")
        scope.launch {
            try {
                // Progress from the server replaces the status message; a null phase from
                // actualServerPhase keeps the previous message.
                deps.activateMediaServer(connection) { watchState ->
                    media.jellyfinSignIn.actualServerPhase(watchState)
                        ?.let { activation = Activation.Preparing(it) }
                }
                activation = Activation.Saved
            } catch (e: Exception) {
                // Cancellation is rethrown rather than shown, so leaving the screen mid-activation
                // is not reported as a failure.
                jellyfinRethrowIfCancelled(e)
                AppLogger.warning("Jellyfin activation of ${connection.serverURL} failed: ${e.jellyfinDescribed}")
                activation = Activation.Failed(e.jellyfinDescribed)
            }
        }
    }

    fun signIn() {
        // Recomputed on every press, so a complete submission hides the missing-fields list again.
        showsMissing = !canSignIn
        // A stale failure must not stay on screen once the missing fields are being shown.
        if (showsMissing && phase is FormPhase.Failed) phase = FormPhase.Idle
        // Recomputed locally so the null check below narrows it to a non-null URL for the request.
        val url = jellyfinServerURL(address)
        if (canSignIn && url != null) {
            val name = userName.trim()
            val secret = password
            // The password field is emptied before the request starts, so a failed sign-in needs
            // the password typed again; only the captured copy is sent.
            password = ""
            phase = FormPhase.SigningIn
            scope.launch {
                try {
                    val result = media.jellyfinSignIn.run(url, name, secret)
                    phase = FormPhase.SignedIn(result)
                    activate(result.connection)
                } catch (e: Exception) {
                    // Same as in activation: cancellation is rethrown and never becomes a Failed
                    // phase.
                    jellyfinRethrowIfCancelled(e)
                    AppLogger.warning("Jellyfin sign-in at $url failed: ${e.jellyfinDescribed}")
                    phase = FormPhase.Failed(e.jellyfinDescribed)
                }
            }
        }
    }

    // Clears the awaiting-sign-in flag when this form leaves the tree.
    DisposableEffect(Unit) {
        onDispose { onAwaitingSignIn(false) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("EnterServerAddressSignInJellyfin", style = OnboardingType.body, color = Mac.ink3)
        OnboardingField("Server Address", address, onValueChange = { address = it }, onSubmit = { signIn() })
        OnboardingField("Username", userName, onValueChange = { userName = it }, contentType = ContentType.Username)
        OnboardingField(
            "Password",
            password,
            onValueChange = { password = it },
            contentType = ContentType.Password,
            isPassword = true,
            onSubmit = { signIn() },
        )

        when (val current = phase) {
            FormPhase.SigningIn -> SilverRow(Wisp(kSmall).path(), "Signing In…")
            is FormPhase.Failed -> BrassCallout(text = current.message)
            is FormPhase.SignedIn ->
                SignedInBlock(
                    result = current.result,
                    activation = activation,
                    isOwner =
                        deps.mediaServerConfig != null &&
                            MediaServerPublicAccessLabeling.isServerOwner(
                                deps.mediaServerConfig!!.kind,
                                current.result.accountIsAdministrator,
                                current.result.accountUuid,
                            ),
                    onRetry = { activate(current.result.connection) },
                    onChangeAccount = { phase = FormPhase.Idle },
                )

            is FormPhase.Idle -> Unit
        }

        Row {
            SolidButton(
                label = "Sign In",
                onClick = { signIn() },
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Regular,
                enabled = phase !is FormPhase.SigningIn,
            )
        }

        // Lists the fields still missing after Sign In was pressed without them; gone once all are filled.
        if (showsMissing && !canSignIn) {
            // Order is fixed: address, username, password. For example an empty address and
            // password give ["Server address", "Password"].
            val missing = mutableListOf<String>()
            if (url == null) missing.add("Server address")
            if (filledName.isEmpty()) missing.add("Username")
            if (filledPassword.isEmpty()) missing.add("Password")
            Text(
                SignInCopy.missingFieldsText(missing),
                style = OnboardingType.callout,
                color = Brass(0.75f),
            )
        }

    }
}

/**
 * The panel for a freshly signed-in Jellyfin account: its libraries, the activation status and, once
 * activation fails, a way to try again. See `MediaServerSignedInBlock`.
 */
@Composable
private fun SignedInBlock(
    result: JellyfinSignInResult,
    activation: Activation,
    isOwner: Boolean,
    onRetry: () -> Unit,
    onChangeAccount: () -> Unit,
) {
    MediaServerSignedInBlock(
        title = result.displayHint.ifEmpty { "Account" },
        subtitle = result.connection.serverURL,
        onChangeAccount = onChangeAccount,
        changeEnabled = activation !is Activation.Preparing,
    ) {
        Text(
            jellyfinLibrarySummary(result.libraryNames),
            color = Mac.colors.ink(0.8f),
            style = OnboardingType.callout,
        )
        ActivationLine(activation, isOwner)
        if (activation is Activation.Failed) {
            SolidButton(
                label = "Try Again",
                onClick = onRetry,
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Compact,
            )
        }
    }
}

@Composable
fun MediaServerSignedInBlock(
    title: String,
    subtitle: String,
    onChangeAccount: () -> Unit,
    changeEnabled: Boolean = true,
    details: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Title and subtitle are merged into one accessibility node, so they are read
            // together.
            Column(modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                Text(title, style = OnboardingType.body, color = Mac.colors.ink(1f))
                Text(subtitle, style = OnboardingType.callout, color = Mac.colors.ink(0.6f))
            }
            SolidButton(
                label = "Change Account",
                onClick = onChangeAccount,
                size = SolidButtonSize.Compact,
                enabled = changeEnabled,
            )
        }
        details()
    }
}

/** The starting/preparing/saved/failed activation line. */
@Composable
private fun ActivationLine(
    activation: Activation,
    isOwner: Boolean,
) {
    when (activation) {
        is Activation.Starting -> SilverRow(Wisp(kSmall).path(), activation.message)
        is Activation.Preparing -> SilverRow(Wisp(kSmall).path(), activation.message)
        Activation.Saved ->
            Text(
                SignInCopy.mediaServerActivationSaved(isOwner),
                color = Mac.colors.ink(0.7f),
                style = OnboardingType.finePrint,
            )
        is Activation.Failed -> BrassCallout(text = activation.message)
    }
}
