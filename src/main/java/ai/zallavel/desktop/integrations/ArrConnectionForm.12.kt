package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small handlers and content slots used by the Arr connection form: the fade-in content wrapper,
// the field change handlers and failure rows of the connection steps, the heading semantics of the
// TRaSH Guides step, and the save launchers of the Radarr and Sonarr pages.

/** Content of the fade-in animation: draws the wrapped content. */
private fun fadeInContent(
    content: @Composable () -> Unit
): @Composable AnimatedVisibilityScope.() -> Unit {
    // The AnimatedVisibilityScope receiver is not used; the content draws as given.
    return { content() }
}

/** Forwards a new API key and clears the shown failure. */
private fun connectionFormStepApiKeyChange(
    onApiKeyChange: (String) -> Unit,
    onClearFailure: () -> Unit
): (String) -> Unit = {
    onApiKeyChange(it)
    onClearFailure()
}

/** Shows the failure row beneath the API-key field, if there is a failure. */
private fun saveFailureRow(failure: ConnectionFailure?): @Composable () -> Unit = {
    failure?.let {
        // With a null failure the slot draws nothing, so no empty row takes space.
        ArrFailureRow(it.text)
    }
}

/** Forwards a new server URL and clears the shown failure. */
private fun connectionFormStepServerUrlChange(
    onServerURLChange: (String) -> Unit,
    onClearFailure: () -> Unit
): (String) -> Unit = {
    onServerURLChange(it)
    onClearFailure()
}

/** Shows the failure row beneath the server URL field, if there is a failure. */
private fun serverUrlFailureRow(failure: ConnectionFailure?): @Composable () -> Unit = {
    failure?.let {
        ArrFailureRow(it.text)
    }
}

/** Marks the TRaSH Guides step title as a heading. */
private val isTrashGuidesEnabled: SemanticsPropertyReceiver.() -> Unit = {
    heading()
}

/** Shows the failure row of the TRaSH Guides step, if there is a failure. */
private fun trashGuidesFailureRow(failure: ConnectionFailure?): @Composable () -> Unit = {
    failure?.let {
        ArrFailureRow(it.text)
    }
}

/**
 * Writes the key only and leaves a shown failure in place, unlike connectionFormStepApiKeyChange,
 * which also clears it.
 */
private fun radarrApiKeyChange(state: ConnectFormState): (String) -> Unit = {
    state.apiKey = it
}

/**
 * Writes the URL only and leaves a shown failure in place, unlike
 * connectionFormStepServerUrlChange.
 */
private fun radarrServerUrlChange(state: ConnectFormState): (String) -> Unit = {
    state.serverURL = it
}

/** Saves the Radarr connection in [scope]; the argument tells whether to apply the settings. */
private fun radarrLaunchSave(
    scope: CoroutineScope,
    state: ConnectFormState,
    existingConnection: RadarrConnection?,
    service: RadarrService,
    deps: ArrUiDeps,
    onConnected: () -> Unit,
    onDismiss: () -> Unit
): (Boolean) -> Unit = { apply ->
    scope.launch {
        // Each call launches its own coroutine in scope, so the handler returns before the save
        // finishes, and the save is cancelled with scope.
        saveRadarrConnection(apply, state, existingConnection, service, deps, onConnected, onDismiss)
    }
}

private fun sonarrApiKeyChange(state: ConnectFormState): (String) -> Unit = {
    state.apiKey = it
}

private fun sonarrServerUrlChange(state: ConnectFormState): (String) -> Unit = {
    state.serverURL = it
}

/** Saves the Sonarr connection in [scope]; the argument tells whether to apply the settings. */
private fun sonarrLaunchSave(
    scope: CoroutineScope,
    state: ConnectFormState,
    existingConnection: SonarrConnection?,
    service: SonarrService,
    deps: ArrUiDeps,
    onConnected: () -> Unit,
    onDismiss: () -> Unit
): (Boolean) -> Unit = { apply ->
    scope.launch {
        // Each call launches its own coroutine in scope, so the handler returns before the save
        // finishes, and the save is cancelled with scope.
        saveSonarrConnection(apply, state, existingConnection, service, deps, onConnected, onDismiss)
    }
}

private fun prowlarrApiKeyChange(state: ConnectFormState): (String) -> Unit = {
    state.apiKey = it
}

private fun prowlarrServerUrlChange(state: ConnectFormState): (String) -> Unit = {
    state.serverURL = it
}
