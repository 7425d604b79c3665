package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.watchlist.refreshPlexLibraryIndex
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.integrations.jellyfinLibrarySummary
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.screens.AccountErrorNote
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plex account step: the Plex PIN, signed-in state & change account. */
@Composable
internal fun OnboardingPlexSignIn(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit,
    defaultAction: DefaultAction?,
    onSignedIn: () -> Unit = {},
    // First setup shows the generic server name and no library preview.
    firstSetup: Boolean = false,
) {
    val colors = Mac.colors
    val media = deps.media
    val plex = media.plex
    val connection = plex.connectionState.collectAsState()
    val selectedServer = plex.selectedServer.collectAsState()
    val libraries = plex.libraries.collectAsState()
    val user = plex.user.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembering the jobs lets dispose, change account and a new request all cancel the same poll
    // and countdown.
    val jobs = androidx.compose.runtime.remember { OnboardingPlexJobs() }
    // null renders the sign-in prompt, non-null the Plex PIN block.
    val pinCode = remember { mutableStateOf<String?>(null) }
    // True while the PIN request is in flight so a double activation cannot allocate two PINs.
    val requesting = remember { mutableStateOf(false) }
    // Drives both the countdown and the poll; at zero both loops stop.
    val secondsRemaining = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // True for two seconds after a confirmed copy of the PIN.
    val copied = remember { androidx.compose.runtime.mutableStateOf(false) }
    // True once the PIN also reached the clipboard, controls which hint the PIN block shows.
    val onClipboard = remember { androidx.compose.runtime.mutableStateOf(false) }
    val error = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Preview seam: ORGO_PREVIEW_PLEX_STATE forces the pin, error or signed-in state.
    val preview = remember { System.getenv("ORGO_PREVIEW_PLEX_STATE") }

    LaunchedEffect(Unit) {
        when (preview) {
            "pin" -> {
                pinCode.value = "K7QX"
                secondsRemaining.intValue = 272
                onClipboard.value = true
            }
            "error" -> error.value = "Plex did not answer. Check your internet connection and try again."
        }
    }

    // With a preview set, only "signedin" counts as signed in; "pin" and "error" force the
    // signed-out view.
    val signedIn = if (preview != null) preview == "signedin" else connection.value.isConnected

    // Reporting false on dispose stops the host from waiting for a step that is gone.
    DisposableEffect(Unit) {
        onDispose {
            // Do not leave orphan polls running past onboarding.
            jobs.cancel()
            onAwaitingSignIn(false)
        }
    }

    // Report whether the step still waits for sign-in and bind Return to its action.
    val awaiting = !signedIn
    // SideEffect runs after every recomposition, so Return is rebound with the current state each
    // time.
    SideEffect {
        onAwaitingSignIn(awaiting)
        if (awaiting && defaultAction != null) {
            // Return opens plex.tv/link once a PIN is shown, otherwise it requests one.
            defaultAction.action = {
                // pinCode is read when Return is pressed, not when the action is bound.
                if (pinCode.value != null) openLink(media) else requestPin(scope, requesting, error, plex, pinCode, onClipboard, copied, secondsRemaining, jobs, onSignedIn)
            }
        }
    }

    val code = pinCode.value
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
    ) {
        if (signedIn) {
            // First setup and the preview show the generic name.
            val name = if (preview == "signedin" || firstSetup) "Plex" else selectedServer.value?.name ?: "Plex"
            val accountName = if (preview == "signedin") "alex" else user.value?.username ?: "your Plex account"
            // Library titles for the summary line; the preview uses fixed titles.
            val libraryTitles = if (preview == "signedin") listOf("Movies", "TV Shows", "Anime") else libraries.value.map { it.title }
            MediaServerSignedInBlock(
                title = name,
                subtitle = "Signed in as $accountName",
                onChangeAccount = { changeAccount(jobs, plex, media, pinCode, error) },
                details = if (firstSetup) null else (@androidx.compose.runtime.Composable {
                    // An empty library list reads as still loading, except in the preview.
                    val summary = if (libraryTitles.isEmpty() && preview != "signedin") "Looking for your Plex libraries" else jellyfinLibrarySummary(libraryTitles)
                    Text(
                        summary,
                        style = OnboardingType.callout,
                        color = colors.ink(0.8f),
                    )
                }),
            )
        } else if (code != null) {
            // Minutes and zero-padded seconds, e.g. 272 seconds renders "4:32".
            val timeRemaining = "%d:%02d".format(secondsRemaining.intValue / 60, secondsRemaining.intValue % 60)
            PlexPinBlock(
                code = code,
                timeRemaining = timeRemaining,
                copied = copied.value,
                onClipboard = onClipboard.value,
                onOpenLink = { openLink(media) },
                onCopy = { copyPin(scope, onClipboard, copied, code, confirm = true) },
            )
        } else {
            PlexStepCard {
                Text(
                    "You confirm with a short code at plex.tv/link. No Plex account yet? You can make a free one there.",
                    style = OnboardingType.body,
                    color = colors.ink(0.75f),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val label = if (error.value != null) "Try Again" else "Sign In to Plex"
                    // A minimum width keeps the action the same size whatever its label.
                    SolidButton(
                        label = label,
                        onClick = { requestPin(scope, requesting, error, plex, pinCode, onClipboard, copied, secondsRemaining, jobs, onSignedIn) },
                        modifier = Modifier.widthIn(min = OnboardingTokens.buttonMinimum + SolidButtonSize.Standard.horizontalPadding * 2),
                        kind = SolidButtonKind.Prominent,
                        enabled = !requesting.value,
                    )
                    // The spinner shows exactly while the button is disabled.
                    if (requesting.value) OnboardingSpinner(size = OnboardingTokens.smallSpinner)
                }
                error.value?.let { AccountErrorNote(it) }
            }
        }
    }
}

/** Rounded, washed card that hosts one sign-in step. */
@Composable
private fun PlexStepCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Mac.colors.wash(0.08f), RoundedCornerShape(MacTokens.Corner.md))
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) { content() }
}

/** The PIN panel: no text field, the PIN is read here and entered at plex.tv/link. */
@Composable
private fun PlexPinBlock(
    code: String,
    timeRemaining: String,
    copied: Boolean,
    onClipboard: Boolean,
    onOpenLink: () -> Unit,
    onCopy: () -> Unit,
) {
    val colors = Mac.colors
    PlexStepCard {
        // Merging descendants makes the caption, PIN and hint read as one element for
        // accessibility.
        Column(
            modifier = Modifier.semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            // A medium callout caption over the PIN itself, alone at title weight.
            Text("Your Plex code", style = OnboardingType.calloutMedium, color = colors.ink(0.8f))
            Text(code, style = OnboardingType.largeTitleBold, color = colors.ink(1.0f))
            // The hint leads with "Copied to your clipboard." only when the PIN also reached the clipboard.
            Text(
                if (onClipboard) "Copied to your clipboard. Paste it at plex.tv/link within $timeRemaining.\nThis page updates once Plex accepts it."
                else "Enter it at plex.tv/link within $timeRemaining. This page updates once Plex accepts it.",
                style = OnboardingType.callout,
                color = colors.ink(0.8f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SolidButton(
                    label = "Open plex.tv/link",
                    onClick = onOpenLink,
                    kind = SolidButtonKind.Prominent,
                    size = SolidButtonSize.Compact,
                )
                SolidButton(
                    label = if (copied) "Copied" else "Copy Code",
                    onClick = onCopy,
                    size = SolidButtonSize.Compact,
                )
            }
        }
    }
}

// Copies the PIN to the system clipboard; with `confirm`, a successful copy shows "Copied" for two seconds.
private fun copyPin(
    scope: kotlinx.coroutines.CoroutineScope,
    onClipboard: androidx.compose.runtime.MutableState<Boolean>,
    copied: androidx.compose.runtime.MutableState<Boolean>,
    code: String,
    confirm: Boolean,
) {
    // runCatching turns any clipboard failure into false after logging it, so onClipboard is false
    // and the PIN block shows the "Enter it at plex.tv/link" hint instead of claiming a copy.
    val copiedToClipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(code), null); true }
        .getOrElse { AppLogger.error("Onboarding: the Plex PIN could not be copied: $it"); false }
    onClipboard.value = copiedToClipboard
    // Only a confirmed copy that succeeded flashes "Copied". The automatic copy after a PIN
    // request passes confirm = false and updates only the hint.
    if (confirm && onClipboard.value) {
        copied.value = true
        // Each confirmed copy launches its own two-second reset.
        scope.launch {
            delay(2_000)
            copied.value = false
        }
    }
}

private fun startPolling(
    jobs: OnboardingPlexJobs,
    scope: kotlinx.coroutines.CoroutineScope,
    plex: ai.zallavel.core.media.plex.PlexService,
    onSignedIn: () -> Unit,
    secondsRemaining: androidx.compose.runtime.MutableIntState,
    pinCode: androidx.compose.runtime.MutableState<String?>,
    pinId: Int,
) {
    // Cancelling first keeps an earlier pinId from being polled alongside the new one.
    jobs.poll?.cancel()
    jobs.poll = scope.launch {
        // The poll shares the countdown's clock and stops when it reaches zero. Each check waits
        // five seconds first, so a PIN with 300 seconds gets at most about 60 checks.
        while (isActive && secondsRemaining.intValue > 0) {
            delay(5_000)
            try {
                if (plex.checkAuthentication(pinId)) {
                    // Signed in: clear the PIN and stop the poll and the countdown.
                    pinCode.value = null
                    // This cancels the countdown, so it cannot later report the accepted PIN as
                    // expired.
                    jobs.cancel()
                    onSignedIn()
                    // Refresh the Plex library index for the new sign-in.
                    refreshPlexLibraryIndex(PipelineGraph.watchlist)
                    return@launch
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("Onboarding: Plex PIN check failed: ${e.localizedDescriptionText()}")
            }
        }
    }
}

private fun startCountdown(
    jobs: OnboardingPlexJobs,
    scope: kotlinx.coroutines.CoroutineScope,
    secondsRemaining: androidx.compose.runtime.MutableIntState,
    pinCode: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    jobs.countdown?.cancel()
    jobs.countdown = scope.launch {
        while (isActive && secondsRemaining.intValue > 0) {
            delay(1_000)
            secondsRemaining.intValue -= 1
        }
        // The isActive check keeps a countdown cancelled by sign-in or change account from
        // clearing the PIN or showing the expiry error. An expiresIn of zero or less skips the
        // loop and expires at once.
        if (isActive && secondsRemaining.intValue <= 0) {
            // This also stops the poll, so an expired PIN is no longer checked.
            jobs.cancel()
            pinCode.value = null
            error.value = "That code expired before it was entered. Sign in again for a new one."
        }
    }
}

internal fun requestPin(
    scope: kotlinx.coroutines.CoroutineScope,
    requesting: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    plex: ai.zallavel.core.media.plex.PlexService,
    pinCode: androidx.compose.runtime.MutableState<String?>,
    onClipboard: androidx.compose.runtime.MutableState<Boolean>,
    copied: androidx.compose.runtime.MutableState<Boolean>,
    secondsRemaining: androidx.compose.runtime.MutableIntState,
    jobs: OnboardingPlexJobs,
    onSignedIn: () -> Unit,
) {
    // Ignore a second activation while a PIN request is in flight.
    if (requesting.value) return
    requesting.value = true
    // Clearing the error sets the label back to "Sign In to Plex" for the next render.
    error.value = null
    scope.launch {
        try {
            val start = plex.startAuthentication()
            pinCode.value = start.pinCode
            // Copy the new PIN without the "Copied" notice.
            copyPin(scope, onClipboard, copied, start.pinCode, confirm = false)
            // This must be set before both loops start, because each loop ends as soon as it reads
            // zero. Set later, they would see the old value, which is zero on a first request.
            secondsRemaining.intValue = start.expiresIn
            startCountdown(jobs, scope, secondsRemaining, pinCode, error)
            startPolling(jobs, scope, plex, onSignedIn, secondsRemaining, pinCode, start.pinId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Onboarding: Plex sign-in could not start: $e")
            // The error message switches the button label to "Try Again" and appears under the
            // button.
            error.value = e.localizedDescriptionText()
        } finally {
            // Runs on success, failure and cancellation alike, so the button and Return are always
            // re-enabled.
            requesting.value = false
        }
    }
}

// Opens plex.tv/link through the app's link opener.
private fun openLink(media: MediaServices): Boolean =
    media.opener.open("https://plex.tv/link")

private fun changeAccount(
    jobs: OnboardingPlexJobs,
    plex: ai.zallavel.core.media.plex.PlexService,
    media: MediaServices,
    pinCode: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // Jobs are cancelled before disconnecting, so a poll for an earlier PIN cannot call onSignedIn
    // afterwards.
    jobs.cancel()
    plex.disconnect()
    media.settings.plexDestinationMappings = emptyList()
    // Once disconnected, a null PIN and a null error return the step to the plain sign-in prompt.
    pinCode.value = null
    error.value = null
}
