package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
