package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.AnimePreference
import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.onboarding.resolveArrDefaults
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Because of the SupervisorJob, one failing child does not cancel the scope or its siblings. Work
 * runs on the main dispatcher and is not tied to any composition, so it outlives the screen that
 * starts it.
 */
internal val trashApplyScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

@Composable
internal fun ConnectionSavedRow() {
    val colors = Mac.colors
    // Clip comes before background so the fill takes the rounded corners; reversed, the corners
    // would paint square.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.md, colors.iconSuccess)
        Text("Connection saved successfully!", color = colors.primaryText, style = MacType.callout)
    }
}

@Composable
private fun FadeIn(visible: Boolean, content: @Composable () -> Unit) {
    // While fading out, the content stays composed until the 250 ms exit ends.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(250)),
        exit = fadeOut(tween(250)),
    ) { content() }
}

/**
 * Stateless form for one service's API key and server URL. The caller owns every value and decides
 * when saving is allowed through canSave.
 */
@Composable
internal fun ConnectionFormStep(
    service: String,
    learnMoreURL: String,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    serverURL: String,
    onServerURLChange: (String) -> Unit,
    failure: ConnectionFailure?,
    onClearFailure: () -> Unit,
    showSuccess: Boolean,
    saveTitle: String,
    canSave: Boolean,
    onSave: () -> Unit,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(c.cardBackground)
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "API Key",
            color = c.primaryText,
            style = MacType.bodySemibold,
            modifier = Modifier.arrPullUp(),
        )
        ArrTextField(
            value = apiKey,
            onValueChange = {
                onApiKeyChange(it)
                onClearFailure()
            },
            placeholder = "Your $service API key",
            secure = true,
            isError = failure?.marksAPIKey == true,
            accessibilityLabel = "Your $service API key",
        )
        // A failure's detail appears in exactly one place, chosen by its target: under the key
        // field, under the URL field, or below the URL note when it targets Both.
        FadeIn(visible = failure?.target == ConnectionFailureField.ApiKey) {
            Text(
                failure?.detail ?: "",
                color = c.iconWarning,
                style = MacType.callout,
            )
        }
        ArrKeyHelp(service = service)

        Text(
            "Server URL",
            color = c.primaryText,
            style = MacType.bodySemibold,
            modifier = Modifier.padding(top = MacTokens.Spacing.xs).arrPullUp(),
        )
        ArrTextField(
            value = serverURL,
            onValueChange = {
                onServerURLChange(it)
                onClearFailure()
            },
            placeholder = "Server URL",
            secure = false,
            isError = failure?.marksServerURL == true,
            accessibilityLabel = "Server URL",
        )
        FadeIn(visible = failure?.target == ConnectionFailureField.ServerURL) {
            Text(
                failure?.detail ?: "",
                color = c.iconWarning,
                style = MacType.callout,
            )
        }
        Text(
            ArrFormText.serverURLNote(service),
            color = c.secondaryText,
            style = MacType.callout,
        )
        FadeIn(visible = failure?.target == ConnectionFailureField.Both) {
            Text(
                failure?.detail ?: "",
                color = c.iconWarning,
                style = MacType.callout,
            )
        }

        // The success badge depends only on showSuccess, not on failure, so the caller keeps the
        // two from showing together.
        FadeIn(visible = showSuccess) {
            ArrConnectedBadge()
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsRowDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IntegrationLink(
                    text = "Learn more about $service",
                    url = learnMoreURL,
                    style = MacType.callout,
                    arrowSize = MacTokens.IconSize.xsPlus,
                )
                // The weighted spacer pushes the save hint and button to the trailing edge.
                Spacer(Modifier.weight(1f))
                // The hint is shown only when saveHint returns non-null.
                ArrFormText.saveHint(apiKey, serverURL, false)?.let { hint ->
                    Text(hint, color = c.secondaryText, style = MacType.callout)
                }
                IntegrationPrimaryButton(
                    title = saveTitle,
                    onClick = onSave,
                    enabled = canSave,
                )
            }
        }
    }
}

/**
 * Final step of connecting a service: it asks whether to apply TRaSH Guides profiles before
 * saving. The Boolean passed to onSave is true to apply the profiles and false to save without
 * them.
 */
@Composable
internal fun TrashGuidesConnectStep(
    service: String,
    appliedItems: String,
    failure: ConnectionFailure?,
    isSaving: Boolean,
    showSuccess: Boolean,
    onBack: () -> Unit,
    onSave: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    // Buttons stay disabled while saving and while the success banner is shown
    val busy = isSaving || showSuccess

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text(
                "Apply TRaSH Guides Profiles?",
                color = colors.primaryText,
                style = MacType.body.copy(
                    fontSize = MacTokens.FontSize.title3,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.semantics { heading() },
            )
            Text("$service answered. One more choice before the connection is saved.", color = colors.secondaryText, style = MacType.callout)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(colors.cardBackground)
                .padding(MacTokens.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Text("Apply and Save sets up $appliedItems in your $service instance from TRaSH Guides.", color = colors.primaryText, style = MacType.body)
            Text(
                "This may override any custom quality profile configuration you have set up in $service. Save Without Profiles leaves $service as it is.",
                color = colors.secondaryText,
                style = MacType.callout,
            )
        }

        // The failure and success banners are independent, so both can be visible at once.
        FadeIn(failure != null) { trashGuidesFailureRow(failure)() }
        FadeIn(showSuccess) { ConnectionSavedRow() }

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            SettingsRowDivider()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back is also blocked while busy, so the form cannot be edited while a save
                // is running or after it has succeeded.
                SolidButton("Edit Connection", onClick = onBack, enabled = !busy)
                // remember keyed on onSave keeps the same click lambda across recompositions, and
                // builds a new one only when onSave itself changes.
                SolidButton("Save Without Profiles", onClick = remember(onSave) { { onSave(false) } }, enabled = !busy)
                IntegrationPrimaryButton(
                    if (isSaving) "Saving..." else "Apply and Save",
                    onClick = remember(onSave) { { onSave(true) } },
                    enabled = !busy,
                )
            }
        }
    }
}

// Loads the stored API key when the form has none yet, then retries the save after a short delay.
@Composable
private fun LoadKeyThenRetry(
    state: ConnectFormState,
    service: MediaServerServiceBase,
    existingId: String?,
    isRetry: Boolean,
    save: suspend () -> Unit,
) {
    // Keyed on Unit, so this runs once per composition; later changes to existingId or isRetry do
    // not restart it.
    LaunchedEffect(Unit) {
        if (existingId != null && state.apiKey.isEmpty()) {
            try {
                state.apiKey = service.getAPIKey(existingId)
            } catch (e: CancellationException) {
                // Rethrown so leaving the composition stops the effect instead of being swallowed
                // as a failed load.
                throw e
            } catch (e: Exception) {
                // The key stays empty, so no retry follows.
            }
        }
        if (isRetry && existingId != null && state.apiKey.isNotEmpty()) {
            delay(300)
            save()
        }
    }
}

// Runs the block and reports any failure other than cancellation to the form state.
private inline fun ConnectFormState.attempt(service: String, block: () -> Unit) {
    // Cancellation is rethrown rather than reported through fail.
    try { block() } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { fail(e, service) }
}

// Runs one TRaSH step; a failure other than cancellation is dropped so the next step still runs.
private inline fun trashStep(block: () -> Unit) {
    try { block() } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}

// Radarr connection screen: keeps the form state and the current step, then shows
// either the connection form or the TrashGuides step.
@Composable
fun RadarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: RadarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
    onConnected: (() -> Unit)? = null,
) {
    val service = deps.radarr
    // Not keyed on existingConnection, so the form keeps its edits across recompositions. A later
    // connection passed in does not reset the URL. The localhost default applies only when there
    // is no existing connection.
    val state = remember {
        ConnectFormState(serverURL = existingConnection?.serverURL ?: "http://localhost:7878")
    }
    val stepState = remember { mutableStateOf<ArrConnectStep>(ArrConnectStep.Form) }
    var step by stepState
    val scope = rememberCoroutineScope()

    // Rebuilt only when one of these keys changes. The step is passed as a getter and setter
    // instead of its value, so a running save always reads and writes the current step.
    val save: suspend () -> Unit = remember(service, existingConnection, deps, onConnected, onDismiss) {
        {
            saveRadarrConnection(
                state = state,
                service = service,
                existingConnection = existingConnection,
                step = stepState,
                deps = deps,
                onConnected = onConnected,
                onDismiss = onDismiss,
            )
        }
    }

    LoadKeyThenRetry(state, service, existingConnection?.id, isRetry, save)

    when (step) {
        ArrConnectStep.Form -> ConnectionFormStep(
            service = "Radarr",
            learnMoreURL = "https://radarr.video",
            apiKey = state.apiKey,
            onApiKeyChange = { state.apiKey = it },
            serverURL = state.serverURL,
            onServerURLChange = { state.serverURL = it },
            failure = state.failure,
            onClearFailure = { state.failure = null },
            showSuccess = state.showSuccess,
            saveTitle = state.saveTitle(isRetry),
            canSave = state.canSave,
            onSave = {
                scope.launch {
                    // The rememberCoroutineScope scope is cancelled when this page leaves
                    // composition, which also stops an unfinished save.
                    save()
                }
            },
        )

        // Both steps share one form state, so the key and URL survive going back to the form.
        ArrConnectStep.TrashGuides -> TrashGuidesConnectStep(
            service = "Radarr",
            appliedItems = "quality profiles, custom formats and quality sizes",
            failure = state.failure,
            isSaving = state.isTesting,
            showSuccess = state.showSuccess,
            onBack = {
                state.failure = null
                step = ArrConnectStep.Form
            },
            onSave = { testing ->
                radarrLaunchSave(
                    scope, state, existingConnection, service, deps, onConnected, onDismiss,
                )(testing)
            },
        )
    }
}

@Composable
fun SonarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: SonarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
    onConnected: (() -> Unit)? = null,
) {
    val service: SonarrService = deps.sonarr
    // remember has no keys, so a later change to existingConnection does not reset what the user
    // typed. A new connection starts at the localhost default.
    val form = remember { ConnectFormState(existingConnection?.serverURL ?: "http://localhost:8989") }
    val step = remember { mutableStateOf(ArrConnectStep.Form) }
    val scope = rememberCoroutineScope()

    val existingId = existingConnection?.id
    // form and step are not keys because each is remembered once and stays the same object, so the
    // closure always sees the current form and step.
    val save = remember(service, existingConnection, deps, onConnected, onDismiss) {
        suspend {
            saveSonarrConnection(form, service, existingConnection, step, deps, onConnected, onDismiss)
        }
    }
    // Loads a stored API key for an existing connection and retries the save when asked to.
    LoadKeyThenRetry(form, service, existingId, isRetry, save)

    when (step.value) {
        ArrConnectStep.Form -> {
            val onSave: () -> Unit = remember(scope, service, existingConnection, deps, onConnected, onDismiss) {
                {
                    // The launch uses the composition's scope, so a save still running is
                    // cancelled if this page leaves composition.
                    scope.launch {
                        saveSonarrConnection(form, service, existingConnection, step, deps, onConnected, onDismiss)
                    }
                }
            }

            ConnectionFormStep(
                "Sonarr",
                "https://sonarr.tv",
                form.apiKey,
                { form.apiKey = it },
                form.serverURL,
                { form.serverURL = it },
                form.failure,
                { form.failure = null },
                form.showSuccess,
                form.saveTitle(isRetry),
                form.canSave,
                onSave,
            )
        }

        ArrConnectStep.TrashGuides -> TrashGuidesConnectStep(
            "Sonarr",
            "quality profiles, custom formats, release profiles and quality sizes",
            form.failure,
            form.isTesting,
            form.showSuccess,
            remember {
                {
                    // The failure is cleared first so a TrashGuides error is not shown on the
                    // form.
                    form.failure = null
                    step.value = ArrConnectStep.Form
                }
            },
            remember(scope, existingConnection, service, deps, onConnected, onDismiss) {
                { overwrite ->
                    scope.launch {
                        sonarrConnectPageCommit(form, existingConnection, service, deps, onConnected, onDismiss, overwrite)
                    }
                }
            },
        )
    }
}

// The Prowlarr connection page holds its form state, the saved connection and the indexer browser
// toggle, and shows either the browser or the connection form step.
@Composable
fun ProwlarrConnectPage(
    deps: ArrUiDeps,
    existingConnection: ProwlarrConnection?,
    onDismiss: () -> Unit,
    isRetry: Boolean = false,
) {
    val service = deps.prowlarr
    // remember keeps the first value, so a later change to existingConnection does not reset the
    // typed URL.
    val state = remember { ConnectFormState(existingConnection?.serverURL ?: "http://localhost:9696") }
    val showIndexers = remember { mutableStateOf(false) }
    val savedConnection = remember { mutableStateOf<ProwlarrConnection?>(null) }
    val scope = rememberCoroutineScope()
    val save: suspend () -> Unit = {
        saveProwlarrConnection(state, service, existingConnection, deps, onDismiss, savedConnection, showIndexers)
    }
    LoadKeyThenRetry(state, service, existingConnection?.id, isRetry, save)
    val conn = savedConnection.value
    val show = showIndexers.value
    // The browser needs both the flag and a saved connection; if either is missing, the form shows
    // instead.
    if (show && conn != null) {
        // Going back only clears the flag and keeps savedConnection.
        ProwlarrIndexerBrowser(deps, conn, { showIndexers.value = false }, onDismiss)
    } else {
        ConnectionFormStep(
            service = "Prowlarr",
            learnMoreURL = "https://prowlarr.com",
            apiKey = state.apiKey,
            onApiKeyChange = { state.apiKey = it },
            serverURL = state.serverURL,
            onServerURLChange = { state.serverURL = it },
            failure = state.failure,
            onClearFailure = { state.failure = null },
            showSuccess = state.showSuccess,
            saveTitle = state.saveTitle(isRetry),
            canSave = state.canSave,
            onSave = {
                scope.launch {
                    // This runs in the page's composition scope, so a save still running is
                    // cancelled if the page leaves composition.
                    saveProwlarrConnection(state, service, existingConnection, deps, onDismiss, savedConnection, showIndexers)
                }
            },
        )
    }
}

/**
 * Being inline lets `fresh` call suspend functions from the caller's coroutine; it runs only when
 * `existing` is null, and an existing connection keeps its other fields.
 */
inline fun resavedRadarrConnection(
    existing: RadarrConnection?,
    serverURL: String,
    now: Instant,
    fresh: () -> RadarrConnection,
): RadarrConnection =
    (existing ?: fresh()).copy(serverURL = serverURL, isConnected = true, lastConnectedAt = now)

inline fun resavedSonarrConnection(
    existing: SonarrConnection?,
    serverURL: String,
    now: Instant,
    fresh: () -> SonarrConnection,
): SonarrConnection =
    (existing ?: fresh()).copy(serverURL = serverURL, isConnected = true, lastConnectedAt = now)

internal suspend fun radarrConnectPageCommit(
    state: ConnectFormState,
    existingConnection: RadarrConnection?,
    service: RadarrService,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
    applyTrashGuides: Boolean,
    ) {
    state.isTesting = true
    state.failure = null
    state.attempt("Radarr") {
        // An existing connection keeps its id, so the verified key and the saved connection
        // stay paired; a new one gets an upper-case UUID.
        val connectionId = existingConnection?.id ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
        // The key is verified and stored before any connection is saved, so a failure here
        // leaves the saved connections unchanged.
        service.saveAPIKeyVerified(state.apiKey, connectionId)
        val connection = resavedRadarrConnection(existingConnection, state.serverURL, Instant.now()) {
            // Defaults are resolved only for a first-time connection, never on a re-save.
            val (profileId, rootPath) = resolveArrDefaults(state.serverURL, connectionId, service, deps.settings)
            RadarrConnection(
                id = connectionId,
                name = "",
                qualityProfileId = profileId,
                rootFolderPath = rootPath,
                syncMode = SyncMode.TWO_WAY,
                usesV4API = true,
            )
        }
        deps.connections.saveRadarr(connection)
        state.showSuccess = true
        // Testing is cleared before the delay so the success state shows instead of the
        // progress state.
        state.isTesting = false
        if (applyTrashGuides) {
            // This runs in the long-lived scope and is not awaited, so the dialog closes after
            // the delay while the TRaSH steps continue.
            trashApplyScope.launch {
                trashStep { service.ensureCustomFormats(connection) }
                trashStep {
                    service.applyTRaSHQualityProfile(connection, "hd-bluray-web")?.let { profileId ->
                        deps.connections.radarr?.let {
                            // This copies the currently stored connection rather than the captured
                            // one and changes only the profile id; a null result leaves the stored
                            // profile as it was.
                            deps.connections.saveRadarr(it.copy(qualityProfileId = profileId))
                        }
                    }
                }
                trashStep { service.applyTRaSHQualitySizes(connection) }
            }
        }
        // Leave the success state visible briefly before closing.
        delay(1000)
        // The caller is told about the connection before the dialog is dismissed.
        onConnected?.invoke()
        onDismiss()
    }
}

private fun sonarrConnectPageStep(stepDelegate: MutableState<ArrConnectStep>): ArrConnectStep {
    return stepDelegate.value
}

private fun sonarrConnectPageSetStep(stepDelegate: MutableState<ArrConnectStep>, step: ArrConnectStep) {
    stepDelegate.value = step
}


/*
 * Tests the Radarr connection. A new connection moves on to the TrashGuides step;
 * an existing one is committed right away.
 */
internal suspend fun radarrConnectPageSave(
    state: ConnectFormState,
    service: RadarrService,
    existingConnection: RadarrConnection?,
    stepDelegate: MutableState<ArrConnectStep>,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Earlier success and failure are cleared before each test, so only this attempt's result is
    // shown.
    state.isTesting = true
    state.showSuccess = false
    state.failure = null
    try {
        val ok = service.testConnection(state.serverURL, state.apiKey)
        if (!ok) { state.fail(null, "Radarr"); return }
        if (existingConnection == null) {
            // This path returns without calling fail or commit, so testing is cleared here.
            state.isTesting = false
            sonarrConnectPageSetStep(stepDelegate, ArrConnectStep.TrashGuides)
            return
        }
        radarrConnectPageCommit(state, existingConnection, service, deps, onConnected, onDismiss, false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.fail(e, "Radarr")
    }
}

internal suspend fun sonarrConnectPageSave(
    state: ConnectFormState,
    service: SonarrService,
    existingConnection: SonarrConnection?,
    stepDelegate: MutableState<ArrConnectStep>,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
    ) {
    // Earlier success and failure are cleared before each test, so only this attempt's outcome
    // is shown.
    state.isTesting = true
    state.showSuccess = false
    state.failure = null
    try {
        if (!service.testConnection(state.serverURL, state.apiKey)) {
            state.fail(null, "Sonarr")
            return
        }
        // A new connection goes on to TRaSH guide selection instead of being saved right away.
        if (existingConnection == null) {
            // Reset here because this path returns without committing or failing.
            state.isTesting = false
            sonarrConnectPageSetStep(stepDelegate, ArrConnectStep.TrashGuides)
            return
        }
        sonarrConnectPageCommit(state, existingConnection, service, deps, onConnected, onDismiss, false)
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        state.fail(err, "Sonarr")
    }
}


// Tests the Prowlarr connection, stores the verified API key and connection, then either
// opens the indexer step (no indexers yet) or closes the page after a short pause.
internal suspend fun prowlarrConnectPageSave(
    state: ConnectFormState,
    service: ProwlarrService,
    existingConnection: ProwlarrConnection?,
    deps: ArrUiDeps,
    onDismiss: () -> Unit,
    savedConnection: MutableState<ProwlarrConnection?>,
    showIndexers: MutableState<Boolean>,
) {
    state.isTesting = true
    state.showSuccess = false
    state.failure = null
    try {
        if (!service.testConnection(state.serverURL, state.apiKey)) {
            state.fail(null, "Prowlarr")
            return
        }
        // Reuse the id of an already saved or edited connection; otherwise create a new one.
        val connectionId = savedConnection.value?.id
            ?: if (existingConnection != null) existingConnection.id else UUID.randomUUID().toString().uppercase()
        service.saveAPIKeyVerified(state.apiKey, connectionId)
        val connection = ProwlarrConnection(connectionId, "", state.serverURL, true, Instant.now())
        deps.connections.saveProwlarr(connection)
        // A later save on this page reuses this id instead of creating a second connection.
        savedConnection.value = connection
        state.showSuccess = true
        state.isTesting = false
        val existingIndexers = try {
            service.fetchIndexers(state.serverURL, connectionId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a connection
            // failure.
            throw e
        } catch (e: Exception) {
            // A failed indexer fetch counts as no indexers, so the user is sent to the indexer
            // step rather than shown an error for a connection that is already saved.
            emptyList()
        }
        if (existingIndexers.isEmpty()) {
            delay(500)
            showIndexers.value = true
        } else {
            delay(1000)
            onDismiss()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.fail(e, "Prowlarr")
    }
}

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
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit
): (Boolean) -> Unit = { apply ->
    scope.launch {
        // Each call launches its own coroutine in scope, so the handler returns before the save
        // finishes, and the save is cancelled with scope.
        commitRadarrConnection(apply, state, existingConnection, service, deps, onConnected, onDismiss)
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
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit
): (Boolean) -> Unit = { apply ->
    scope.launch {
        // Each call launches its own coroutine in scope, so the handler returns before the save
        // finishes, and the save is cancelled with scope.
        commitSonarrConnection(apply, state, existingConnection, service, deps, onConnected, onDismiss)
    }
}

private fun prowlarrApiKeyChange(state: ConnectFormState): (String) -> Unit = {
    state.apiKey = it
}

private fun prowlarrServerUrlChange(state: ConnectFormState): (String) -> Unit = {
    state.serverURL = it
}

internal suspend fun sonarrConnectPageCommit(
    state: ConnectFormState,
    existingConnection: SonarrConnection?,
    service: SonarrService,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
    applyTrashGuides: Boolean,
) {
    state.isTesting = true
    state.failure = null
    try {
        // Editing keeps the stored id. A new connection gets an uppercase UUID so the key and the
        // connection share one id.
        val id = existingConnection?.id ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
        // If verifying the key throws, nothing is saved and the error goes to state.fail.
        service.saveAPIKeyVerified(state.apiKey, id)
        val serverURL = state.serverURL
        val now = Instant.now()
        var c =
            existingConnection ?: run {
                val url = state.serverURL
                val (qp, root) = resolveArrDefaults(url, id, service, deps.settings)
                SonarrConnection(
                    id = id,
                    name = "",
                    qualityProfileId = qp,
                    rootFolderPath = root,
                    syncMode = SyncMode.TWO_WAY,
                )
            }
        // Fields of an existing connection are kept; only the URL, connected flag and sync time
        // are replaced.
        c = c.copy(serverURL = serverURL, isConnected = true, lastConnectedAt = now)
        deps.connections.saveSonarr(c)
        state.showSuccess = true
        state.isTesting = false
        // Apply TRaSH-Guides quality settings after the connection is saved.
        if (applyTrashGuides) {
            // These values are snapshotted so the background job does not depend on the form once
            // it is dismissed.
            val capturedConn = c
            val capturedPref = c.effectiveAnimePreference
            val capturedAudioLang = deps.settings.preferredAudioLanguage
            // Typed anime preference for the quality profile step below.
            val qualityPref: AnimePreference? =
                when (capturedPref) {
                    "subbed" -> AnimePreference.SUBBED
                    "dubbed" -> AnimePreference.DUBBED
                    else -> null
                }
            // This job runs in trashApplyScope, not in this coroutine, so it keeps running after
            // the form closes.
            trashApplyScope.launch {
                // Custom formats.
                trashStep { service.ensureCustomFormats(capturedConn) }
                // Release profiles for the anime and audio language preferences. A release profile
                // failure still lets the quality profile and size steps run.
                trashStep { service.ensureReleaseProfiles(capturedConn, capturedPref, capturedAudioLang) }
                // TRaSH quality profile, applied before quality sizes.
                trashStep {
                    val profileId = service.applyTRaSHQualityProfile(capturedConn, "web-1080p", qualityPref)
                    if (profileId != null) {
                        // This re-reads the stored connection so only qualityProfileId changes; if
                        // none is stored, nothing is saved.
                        deps.connections.sonarr?.let {
                            deps.connections.saveSonarr(it.copy(qualityProfileId = profileId))
                        }
                    }
                }
                // Quality sizes, applied after the quality profile is set.
                trashStep { service.applyTRaSHQualitySizes(capturedConn) }
            }
        }
        // Keeps the success state visible for one second before the form closes.
        delay(1000)
        onConnected?.invoke()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.fail(e, "Sonarr")
    }
}
