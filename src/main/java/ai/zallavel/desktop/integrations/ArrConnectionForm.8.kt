package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.onboarding.resolveArrDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Outlives the connect dialog so the TRaSH settings keep applying after it closes.
private val trashApplyScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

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
    (existing ?: fresh()).copy(serverURL = serverURL, isConfigured = true, lastConnectedAt = now)

inline fun resavedSonarrConnection(
    existing: SonarrConnection?,
    serverURL: String,
    now: Instant,
    fresh: () -> SonarrConnection,
): SonarrConnection =
    (existing ?: fresh()).copy(serverURL = serverURL, isConfigured = true, lastConnectedAt = now)

@Composable
private fun RadarrConnectPage(
    existingConnection: RadarrConnection?,
    radarr: RadarrService,
    deps: ArrUiDeps,
    currentTitle: String,
    onDismiss: () -> Unit,
    onConnected: (() -> Unit)? = null,
) {
    var step by remember { mutableStateOf(ArrConnectStep.INTRO) }
    var trashGuides by remember { mutableStateOf(true) }

    suspend fun commit(state: ConnectFormState, service: RadarrService, applyTrashGuides: Boolean) {
        state.testing = true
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
            state.testing = false
            if (applyTrashGuides) {
                // This runs in the long-lived scope and is not awaited, so the dialog closes after
                // the delay while the TRaSH steps continue.
                trashApplyScope.launch {
                    service.ensureCustomFormats(connection)
                    service.applyTRaSHQualityProfile(connection, "hd-bluray-web")?.let { profileId ->
                        deps.connections.radarr?.let {
                            // This copies the currently stored connection rather than the captured
                            // one and changes only the profile id; a null result leaves the stored
                            // profile as it was.
                            deps.connections.saveRadarr(it.copy(qualityProfileId = profileId))
                        }
                    }
                    service.applyTRaSHQualitySizes(connection)
                }
            }
            // Leave the success state visible briefly before closing.
            delay(1000)
            // The caller is told about the connection before the dialog is dismissed.
            onConnected?.invoke()
            onDismiss()
        }
    }

    ConnectFormScaffold(
        stepName = "radarr-connect",
        branding = radarrBranding,
        title = "Connect Radarr",
        currentTitle = currentTitle,
        usesV4API = existingConnection?.usesV4API ?: false,
        onDismiss = onDismiss,
        savingLabel = "Saving",
        connectedNounLabel = "Connected to Radarr.",
        navigationAvailable = deps.navigation?.onGoToRadarr != null,
        onOpenAsPrimary = {
            val connected = PendingArrConnect.consumeConnectedKind() == PendingArrConnect.Kind.RADARR
            deps.navigation?.onGoToRadarr?.invoke(connected)
        },
        openPrimaryLabel = "Open as primary",
        validateSave = { state ->
            if (state.requiresV4API) "Radarr v4 with TMDB support is required." else null
        },
        onCommit = { state ->
            commit(state, radarr, trashGuides)
        },
        onShow = {
            // Always show the setup page when this dialog opens.
            step = ArrConnectStep.INTRO
            trashGuides = true
        },
        onHydrate = { state ->
            state.serverURL = existingConnection?.serverURL.orEmpty()
        },
        extra = { state ->
            when (step) {
                ArrConnectStep.INTRO -> RadarrIntro(onContinue = { step = ArrConnectStep.FORM })
                ArrConnectStep.FORM -> RadarrForm(state) {
                    GuideCard(
                        onBack = { step = ArrConnectStep.INTRO },
                        trashGuides = trashGuides,
                        onTrashGuidesChange = { trashGuides = it },
                    )
                }
            }
        },
    )
}
