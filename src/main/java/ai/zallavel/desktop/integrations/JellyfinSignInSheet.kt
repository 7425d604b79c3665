package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinDiscovery
import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sign-in sheet's title. */
const val JELLYFIN_SIGN_IN_TITLE: String = "Sign In to Jellyfin"

/**
 * Sign in to a Jellyfin server as an administrator so ZallaVel reads it with
 * its own key. The password is used once to make the key and is never stored;
 * the key is kept encrypted on this PC.
 *
 * @param expectedServer The Jellyfin already in use, when there is one, so the
 *   sheet can say plainly when this sign-in belongs to a different server.
 * @param onDismiss Called when the sheet leaves the composition.
 */
@Composable
fun JellyfinSignInSheet(
    media: MediaServices,
    expectedServer: JellyfinConfig?,
    onDismiss: () -> Unit,
) {
    val colors: MacPalette = Mac.colors
    var signedIn: Boolean by remember { mutableStateOf(false) }
    // Stays null until a sign-in lands; after that it holds the warning from
    // jellyfinOtherServerNote, or null when the server is the one in use.
    var otherServer: String? by remember { mutableStateOf(null) }

    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // rememberUpdatedState makes the dispose call reach the latest onDismiss rather than the one
    // from the first composition. Keyed on Unit, the effect is set up once, so onDismiss fires
    // only when the sheet leaves the composition.
    DisposableEffect(Unit) { onDispose { currentOnDismiss() } }

    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            val lines = if (signedIn) {
                listOf(
                    "ZallaVel now reads this Jellyfin with its own key.",
                    "The key is kept encrypted on this PC.",
                )
            } else {
                listOf(
                    "Sign in as a Jellyfin administrator.",
                    "The password is used once to make ZallaVel’s own key. " +
                        "It is never stored.",
                )
            }
            for (line in lines) {
                Text(
                    text = line,
                    color = colors.secondaryText,
                    style = MacType.body,
                )
            }
        }

        JellyfinSignInForm(
            media = media,
            onSignedIn = { result ->
                signedIn = true
                otherServer = jellyfinOtherServerNote(expectedServer, result.connection.config)
            },
        )

        otherServer?.let { message ->
            JellyfinLabel(
                text = message,
                glyph = JellyfinGlyphs.exclamationTriangle,
                style = MacType.subheadline,
                color = colors.jellyfinWarningText,
            )
        }
    }
}

/**
 * The one yellow sentence shown when the household already has a Jellyfin and the
 * account just signed in to belongs to a different server. The household is left
 * on the server it was on. Null when the sign-in is to the Jellyfin in use, or
 * when there was none.
 *
 * @param expected The Jellyfin already in use, or null for a first sign-in.
 * @param signedInTo The Jellyfin the just-signed-in account reaches.
 */
fun jellyfinOtherServerNote(
    expected: JellyfinConfig?,
    signedInTo: JellyfinConfig,
): String? {
    if (expected == null) return null
    // Servers are compared by serverId, not by address, so the same server reached by another URL
    // or IP is not reported as different.
    if (expected.serverId == signedInTo.serverId) return null
    // With no name for either server, the sentence still reads, e.g. "That is a different Jellyfin
    // server, not the household’s Jellyfin."
    val household = expected.serverName ?: "Jellyfin"
    val other = signedInTo.serverName ?: "a different Jellyfin server"
    return "That is $other, not the household’s $household. The household is still on " +
        "$household; sign in to that one to mend its sign-in."
}

// MARK: - The sign-in form

/**
 * The address, user name and password form, and its result. [onSignedIn] is told
 * what was signed in, and the caller decides what to make of it.
 */
@Composable
fun JellyfinSignInForm(
    media: MediaServices,
    onSignedIn: (JellyfinSignInResult) -> Unit,
) {
    val colors: MacPalette = Mac.colors
    val scope = rememberCoroutineScope()

    var server: String by remember { mutableStateOf("") }
    var admin: String by remember { mutableStateOf("") }
    var password: String by remember { mutableStateOf("") }
    var phase: SignInPhase by remember { mutableStateOf(SignInPhase.Idle) }
    /**
     * What the background discovery found on the network, to surface as the
     * field's quiet caption. Null while nothing has been found yet, or when there
     * is nothing to say.
     */
    var discovery: String? by remember { mutableStateOf(null) }

    // The admin name must hold more than whitespace because it is trimmed before sending. The
    // password only has to be non-empty, since spaces can be part of a real password. Once signIn
    // clears the password, this turns false until the user types it again.
    val canSignIn: Boolean =
        phase != SignInPhase.SigningIn
            && jellyfinServerURL(server) != null
            && admin.isNotBlank()
            && password.isNotEmpty()

    /**
     * Once, when the form opens: pre-fill from the saved connection, then look for
     * a Jellyfin on the network and offer the first one found as the address when
     * none is typed yet.
     */
    LaunchedEffect(Unit) {
        // Fill a field only while it is still empty, so anything the user typed before this effect
        // ran is kept. The password is never filled in.
        media.jellyfinConnections.current?.let { connection ->
            if (server.isEmpty()) server = connection.config.baseUrl
            if (admin.isEmpty()) admin = connection.userName
        }

        // Discovery suspends, and the user may type in the meantime. That is why the server field
        // is checked for emptiness again after it returns.
        val found = JellyfinDiscovery.find(media.mediaHttp)
        // With nothing found, the caption appears only when there is no address yet; otherwise the
        // field stays quiet.
        val first = found.firstOrNull() ?: run {
            if (server.isEmpty()) {
                discovery = "No Jellyfin server answered on this network. Type its address."
            }
            return@LaunchedEffect
        }
        if (server.isEmpty()) server = first.address
        // For two servers named "Den" and "Attic" this reads "Found 2 Jellyfin servers on this
        // network: Den, Attic." Only the single-server case swaps in a phrase for an empty name.
        discovery = if (found.size == 1) {
            "Found ${first.name.ifEmpty { "a Jellyfin server" }} on this network."
        } else {
            "Found ${found.size} Jellyfin servers on this network: " +
                "${found.joinToString(", ") { it.name }}."
        }
    }

    val labelInk: Color = colors.primaryText.copy(alpha = 0.7f)

    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The fields as one card, with the footer below it.
        if (phase !is SignInPhase.SignedIn) {
            SettingsCard {
                Column(
                    modifier = Modifier.padding(MacTokens.Spacing.xs),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    ) {
                        Text(
                            text = "Server address",
                            color = labelInk,
                            style = MacType.calloutMedium,
                        )
                        JellyfinTextField(
                            value = server,
                            onValueChange = { server = it },
                            placeholder = "e.g. http://192.168.1.10:8096",
                            label = "Server address",
                        )
                        // What the search found, when there is something to say.
                        discovery?.let { caption ->
                            Text(
                                text = caption,
                                color = labelInk,
                                style = MacType.callout,
                            )
                        }
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    ) {
                        Text(
                            text = "User name",
                            color = labelInk,
                            style = MacType.calloutMedium,
                        )
                        JellyfinTextField(
                            value = admin,
                            onValueChange = { admin = it },
                            placeholder = "A Jellyfin administrator",
                            label = "User name",
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    ) {
                        Text(
                            text = "Password",
                            color = labelInk,
                            style = MacType.calloutMedium,
                        )
                        JellyfinTextField(
                            value = password,
                            onValueChange = { password = it },
                            placeholder = "Used once, never stored",
                            label = "Password",
                            secure = true,
                            onSubmit = {
                                signIn(
                                    canSignIn = canSignIn,
                                    scope = scope,
                                    server = server,
                                    admin = admin,
                                    password = password,
                                    media = media,
                                    setPhase = { phase = it },
                                    setPassword = { password = it },
                                    onSignedIn = onSignedIn,
                                )
                            },
                        )
                    }
                }
            }
            // The "can't sign in yet" note beside the Sign In button, below the card.
            JellyfinFormFooter {
                // Hidden while signing in. Clearing the password makes canSignIn false then, and
                // without this check the note would flash during every attempt.
                if (phase != SignInPhase.SigningIn && !canSignIn) {
                    Text(
                        text = "Fill in the address, user name and password",
                        color = colors.secondaryText,
                        style = MacType.callout,
                    )
                }
                if (phase == SignInPhase.SigningIn) {
                    IntegrationSpinner()
                    Text(
                        text = "Signing in and checking your libraries",
                        color = colors.secondaryText,
                        style = MacType.callout,
                    )
                }
                IntegrationPrimaryButton(
                    title = "Sign In",
                    onClick = {
                        signIn(
                            canSignIn = canSignIn,
                            scope = scope,
                            server = server,
                            admin = admin,
                            password = password,
                            media = media,
                            setPhase = { phase = it },
                            setPassword = { password = it },
                            onSignedIn = onSignedIn,
                        )
                    },
                    modifier = Modifier.defaultMinSize(
                        minWidth = JellyfinTokens.signInLabelMinWidth + MacTokens.Spacing.base * 2,
                    ),
                    enabled = canSignIn,
                )
            }
        }

        when (val current = phase) {
            is SignInPhase.SignedIn -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                ) {
                    // One screen-reader element: the result explains itself.
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) { },
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    ) {
                        val serverName = current.result.connection.config.serverName
                            ?: "Jellyfin"
                        JellyfinLabel(
                            text = "Connected to $serverName as " +
                                "${current.result.connection.userName}",
                            glyph = IntegrationGlyphs.checkmarkCircleFill,
                            style = MacType.bodySemibold,
                            color = arrSuccessText,
                        )
                        Text(
                            text = jellyfinLibrarySummary(current.result.libraryNames),
                            color = colors.primaryText.copy(alpha = 0.8f),
                            style = MacType.callout,
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SolidButton(
                            label = "Use a Different Account",
                            onClick = { phase = SignInPhase.Idle },
                            size = SolidButtonSize.Compact,
                        )
                    }
                }
            }
            is SignInPhase.Failed -> {
                JellyfinLabel(
                    text = current.message,
                    glyph = JellyfinGlyphs.xmarkOctagonFill,
                    style = MacType.callout,
                    color = colors.errorText,
                )
            }
            SignInPhase.Idle, SignInPhase.SigningIn -> Unit
        }
    }
}

// MARK: - The footer

/**
 * The form's footer: one settings divider over an end-aligned row of actions.
 */
@Composable
private fun JellyfinFormFooter(actions: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes the free width, which pushes the actions to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}

// MARK: - The library summary

/**
 * The one calm sentence that says what reaches the screens, as
 * `"4 libraries: Movies, Shows, Documentaries, Music"`.
 *
 * @param names The libraries the household's screens will be able to browse.
 */
fun jellyfinLibrarySummary(names: List<String>): String = when {
    // An empty list gets its own sentence instead of "0 libraries: ".
    names.isEmpty() -> "No libraries are shared with this user yet."
    else -> {
        // One name gives "1 library: Movies"; more give, for example, "3 libraries: Movies, Shows,
        // Music".
        val count = if (names.size == 1) "1 library" else "${names.size} libraries"
        "$count: ${names.joinToString(", ")}"
    }
}

// MARK: - Parsing the server address

/**
 * Parse the server address into the root Jellyfin is reached at, or null when it
 * cannot be. Add a missing scheme, reject anything that is not an http(s)
 * address with a host, and strip trailing slashes.
 *
 * @param text The address exactly as typed.
 * @return The root address, or null when it is not usable.
 */
fun jellyfinServerURL(text: String): String? {
    val trimmed = text.trim()
    // The scheme is detected before the slashes are trimmed, so "host:8096/" is still treated as
    // having no scheme.
    val hasScheme = "://" in trimmed
    val raw = trimmed.trimEnd('/')
    if (raw.isEmpty()) return null
    val candidate = if (hasScheme) raw else "http://$raw"
    // URI throws on malformed input such as spaces; that becomes null instead of an exception.
    val url = runCatching { URI(candidate) }.getOrElse { return null }
    val scheme = url.scheme?.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    val host = url.host
    if (host.isNullOrEmpty()) return null
    return candidate
}

// MARK: - Text fields

/**
 * A labelled text or password field: the shared field style
 * ([MacTokens.Border.base] border, [MacTokens.Corner.base] radius) with a
 * placeholder. A password field shows only bullets.
 *
 * @param value The field's text.
 * @param onValueChange Notified for every keystroke.
 * @param placeholder The placeholder shown while [value] is empty.
 * @param label Who the field is for, read to a screen reader.
 * @param secure Show the characters as bullets, for a password.
 * @param onSubmit Called when Return or the numpad Enter is pressed inside the
 *   field. Null (the default) leaves Return doing nothing.
 */
@Composable
fun JellyfinTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String,
    secure: Boolean = false,
    onSubmit: (() -> Unit)? = null,
) {
    val colors: MacPalette = Mac.colors
    // The when over kind is exhaustive, so adding a theme kind fails to compile until it gets a
    // well colour here.
    val well: Color = when (colors.kind) {
        MacThemeKind.Purple -> MacColors.black.copy(alpha = 0.3f)
        MacThemeKind.Dark -> MacColors.white.copy(alpha = 0.05f)
        MacThemeKind.Light -> MacColors.black.copy(alpha = 0.06f)
    }
    val edge: Color = if (colors.isLight) {
        MacColors.black.copy(alpha = 0.15f)
    } else {
        MacColors.white.copy(alpha = 0.1f)
    }
    val shape = RoundedCornerShape(MacTokens.Corner.base)

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(well)
            .border(MacTokens.Border.base, edge, shape)
            .then(
                // Return or the numpad Enter submits when a handler is set; other
                // keys type normally.
                if (onSubmit != null) {
                    // Handled in the preview pass, so the single-line field never sees the Return.
                    // Returning true consumes the KeyDown, and only KeyDown submits, so one press
                    // submits once.
                    Modifier.onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            onSubmit()
                            true
                        } else {
                            false
                        }
                    }
                } else {
                    Modifier
                },
            )
            .semantics { contentDescription = label },
        singleLine = true,
        textStyle = MacType.body.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        visualTransformation = if (secure) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        decorationBox = { inner ->
            Box(modifier = Modifier.padding(MacTokens.Spacing.sm)) {
                if (value.isEmpty()) {
                    // The placeholder is drawn as a decoration, only while the
                    // field is empty.
                    Text(
                        text = placeholder,
                        color = colors.ink(0.7f),
                        style = MacType.body,
                        maxLines = 1,
                    )
                }
                // The inner text is drawn after the placeholder, so the cursor sits over it.
                inner()
            }
        },
    )
}

// MARK: - Signing in

/** Sign in in the background, and hand the result up when it lands. */
private fun signIn(
    canSignIn: Boolean,
    scope: CoroutineScope,
    server: String,
    admin: String,
    password: String,
    media: MediaServices,
    setPhase: (SignInPhase) -> Unit,
    setPassword: (String) -> Unit,
    onSignedIn: (JellyfinSignInResult) -> Unit,
) {
    val root = jellyfinServerURL(server)
    // This check repeats the button's enabled state because Return in the password field calls
    // this regardless. The root is parsed again because the call is the only place it is needed.
    if (!canSignIn || root == null) return
    // The name is trimmed, but the password is sent exactly as typed.
    val adminName = admin.trim()
    val adminPassword = password

    // Drop the password the moment it is sent: it need not outstay the attempt.
    setPassword("")
    // Setting SigningIn before launching makes canSignIn false at the next composition, which
    // blocks a second submit while this one runs.
    setPhase(SignInPhase.SigningIn)

    scope.launch {
        try {
            val result = media.jellyfinSignIn.run(root, adminName, adminPassword)
            // The caller hears about the result before the form switches to its SignedIn view.
            onSignedIn(result)
            setPhase(SignInPhase.SignedIn(result))
        } catch (error: Exception) {
            // rememberCoroutineScope cancels this job when the form leaves the composition.
            // Cancellation is passed on here rather than logged and shown as a failed sign-in.
            jellyfinRethrowIfCancelled(error)
            AppLogger.warning(
                "Jellyfin sign-in at $root failed: ${error.jellyfinDescribed}",
            )
            // The same description goes to the log and to the user, and the root is logged but
            // never the password.
            setPhase(SignInPhase.Failed(error.jellyfinDescribed))
        }
    }
}
