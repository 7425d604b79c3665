package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexLibrary
import ai.zallavel.core.media.plex.PlexServer
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun requestCode(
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

private fun disconnect(plex: PlexService, settings: SettingsStore) {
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
    onDispose { jobs.cancelAll() }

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
