package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.TrashGuidesOptions
import ai.zallavel.core.logging.AppLogger
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * File-level scope, not tied to any composition, so a background apply keeps running after the
 * wizard leaves. SupervisorJob keeps one failed apply from cancelling the others, and launches
 * start on the Main dispatcher.
 */
private val backgroundApplyScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

val ArrServerType.trashGuidesURL: String
    get() = when (this) {
        ArrServerType.SONARR -> "https://trash-guides.info/Sonarr/"
        else -> "https://trash-guides.info/Radarr/"
    }

val ArrServerType.trashGuidesSetupURL: String
    get() = when (this) {
        ArrServerType.SONARR -> "https://trash-guides.info/Sonarr/Sonarr-setup-quality-profiles/"
        else -> "https://trash-guides.info/Radarr/Radarr-setup-quality-profiles/"
    }

/**
 * TRaSH Guides quality-profile wizard for one Sonarr or Radarr server, shown either embedded
 * or standalone. Each increase of [applyTrigger] applies the current choices in the background.
 */
@Composable
fun TrashGuidesWizard(
    deps: ArrUiDeps,
    serverType: ArrServerType,
    embedded: Boolean = false,
    applyTrigger: Int = 0,
    onSettingsChanged: (Boolean) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Nothing to show for Prowlarr.
    if (serverType == ArrServerType.PROWLARR) return

    val connections = deps.connections
    // The state is rebuilt and reloaded only when serverType changes. Connection changes alone do
    // not reload it.
    val state = remember(serverType) {
        TrashWizardState(serverType).also { it.load(connections.radarr, connections.sonarr) }
    }
    val scope = rememberCoroutineScope()
    // Only the standalone view uses this.
    val hasConnection = if (serverType == ArrServerType.SONARR) connections.sonarr != null else connections.radarr != null

    // Apply a settings mutation, then report whether anything differs from the initial values.
    val change: (() -> Unit) -> Unit = { mutate -> mutate(); onSettingsChanged(state.hasChanges()) }

    // Each increase of applyTrigger saves the current choices and applies them in the background.
    var lastTrigger by remember { mutableIntStateOf(applyTrigger) }
    // lastTrigger starts at the first applyTrigger, so the value present on first composition
    // never applies. Only a rise counts: going from 3 to 4 applies, but going back from 4 to 2
    // does nothing.
    LaunchedEffect(applyTrigger) {
        if (applyTrigger <= lastTrigger) return@LaunchedEffect
        lastTrigger = applyTrigger
        // The choices are copied into the request before launching, so edits made afterwards do
        // not change an apply already queued.
        val request = BackgroundApply(
            serverType = serverType,
            radarrConnection = connections.radarr,
            sonarrConnection = connections.sonarr,
            qualityTier = state.qualityTier,
            animePreference = state.animePreference,
            minimumAvailability = state.minimumAvailability,
            monitorType = state.monitorType,
            searchOnAdd = state.searchOnAdd,
            upgradeExistingFiles = upgradeExistingFiles(serverType, connections),
            syncMode = state.syncMode,
        )
        persistPreferencesToConnection(state, connections)
        backgroundApplyScope.launch { applySettingsInBackground(deps, request) }
        // The baseline resets as soon as the apply is launched, not when it succeeds. A later
        // background failure is only logged and does not restore the unsaved state.
        state.snapshotInitialValues()
        onSettingsChanged(false)
    }

    // Runs on the composition scope, so it is cancelled if the wizard leaves. Only the standalone
    // wizard closes after a successful apply.
    val applyForeground: () -> Unit = { scope.launch { applySettings(deps, state, !embedded, onDismiss) } }
    // Live progress reported by the TRaSH Guides service.
    val progress by deps.trashGuides.progress.collectAsState()

    if (embedded) {
        TrashWizardEmbeddedContent(state = state, progress = progress, change = change)
    } else {
        TrashWizardStandaloneContent(
            state = state,
            progress = progress,
            hasConnection = hasConnection,
            change = change,
            onCancel = onDismiss,
            onConfirmOverride = { state.isConfirmingOverride = false; applyForeground() },
        )
    }
}

/**
 * Returns false when the matching connection is absent.
 */
private fun upgradeExistingFiles(serverType: ArrServerType, connections: ArrConnections): Boolean =
    if (serverType == ArrServerType.SONARR) connections.sonarr?.upgradeExistingFiles ?: false
    else connections.radarr?.upgradeExistingFiles ?: false

/**
 * Does nothing when the matching connection is absent. Radarr stores minimum availability, while
 * Sonarr stores anime and monitor preferences.
 */
private fun persistPreferencesToConnection(state: TrashWizardState, connections: ArrConnections) {
    if (state.serverType == ArrServerType.SONARR) {
        val conn = connections.sonarr ?: return
        connections.saveSonarr(
            conn.copy(
                syncMode = state.syncMode,
                qualityTier = state.qualityTier.raw,
                animePreference = state.animePreference.raw,
                monitorType = state.monitorType.raw,
                searchOnAdd = state.searchOnAdd,
            ),
        )
    } else {
        val conn = connections.radarr ?: return
        connections.saveRadarr(
            conn.copy(
                defaultMinimumAvailability = state.minimumAvailability.raw,
                syncMode = state.syncMode,
                qualityTier = state.qualityTier.raw,
                searchOnAdd = state.searchOnAdd,
            ),
        )
    }
}

/**
 * Falls back to toString when the exception has no message.
 */
private fun described(e: Throwable): String = e.message ?: e.toString()

/**
 * Foreground apply for one server, including the root-folder prompt.
 * [dismissOnSuccess] decides whether [onDismiss] runs after a successful apply.
 */
internal suspend fun applySettings(
    deps: ArrUiDeps,
    state: TrashWizardState,
    dismissOnSuccess: Boolean,
    onDismiss: () -> Unit,
) {
    // Clears the previous error and result before a new attempt.
    state.isApplying = true
    state.hasError = false
    state.result = null
    val service = deps.trashGuides
    val connections = deps.connections
    val upgrades = upgradeExistingFiles(state.serverType, connections)
    try {
        if (state.serverType == ArrServerType.SONARR) {
            // A missing connection is reported through the catch below as a shown error.
            val conn = connections.sonarr ?: throw IntegrationError.Unknown("Invalid connection")
            val apiKey = deps.sonarr.getAPIKey(conn.id)
            val options = service.fetchSonarrOptions(conn, apiKey)
            // A null result means the root-folder prompt is now showing. resolveRootFolder has
            // already cleared applying, so this just returns.
            val ready = resolveRootFolder(state, options) { configPath ->
                service.createSonarrRootFolder(conn, apiKey, configPath)
                service.fetchSonarrOptions(conn, apiKey)
            } ?: return
            val base = service.getRecommendedSonarrConfiguration(ready, state.qualityTier.profileKeywords)
            val config = base.copy(
                animeSeriesType = state.animePreference.configuration,
                sonarrSearchOnAdd = state.searchOnAdd,
                monitorPreference = state.monitorType.configuration,
                sonarrSyncMode = state.syncMode,
                seriesType = state.qualityTier.raw,
            )
            val updated = service.applySonarrConfiguration(conn, apiKey, config)
            connections.saveSonarr(updated)
            // The push runs after saveSonarr and re-reads connections.sonarr, so the profile id it
            // stores lands on the saved configuration.
            pushSonarr(deps, state.qualityTier, state.animePreference, upgrades, background = false)
        } else {
            val conn = connections.radarr ?: throw IntegrationError.Unknown("Invalid connection")
            val apiKey = deps.radarr.getAPIKey(conn.id)
            val options = service.fetchRadarrOptions(conn, apiKey)
            val ready = resolveRootFolder(state, options) { configPath ->
                service.createRadarrRootFolder(conn, apiKey, configPath)
                service.fetchRadarrOptions(conn, apiKey)
            } ?: return
            val base = service.getRecommendedRadarrConfiguration(ready, state.qualityTier.profileKeywords)
            val config = base.copy(
                minimumAvailability = state.minimumAvailability.configuration,
                radarrSearchOnAdd = state.searchOnAdd,
                radarrSyncMode = state.syncMode,
                radarrQualityProfile = state.qualityTier.raw,
            )
            val updated = service.applyRadarrConfiguration(conn, apiKey, config)
            connections.saveRadarr(updated)
            pushRadarr(deps, state.qualityTier, upgrades, background = false)
        }
        // Runs after the push and copies from the latest saved connection. This keeps the new
        // profile id and writes the wizard's preferences on top.
        persistPreferencesToConnection(state, connections)
        state.isApplying = false
        if (dismissOnSuccess) onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.result = "❌ Error: ${described(e)}"
        state.hasError = true
        state.isApplying = false
        // Cleared here because createAndRefresh may throw while creatingRootFolder is still true.
        state.isCreatingRootFolder = false
    }
}

/**
 * Root-folder prompt. Returns the options to proceed with (refreshed after creating a folder),
 * or null when the prompt was just shown or no path was given. On the second attempt the
 * entered path is created through [createAndRefresh].
 */
private suspend fun resolveRootFolder(
    state: TrashWizardState,
    options: TrashGuidesOptions,
    createAndRefresh: suspend (String) -> TrashGuidesOptions,
): TrashGuidesOptions? {
    // Existing root folders skip the prompt, whatever needsRootFolder says.
    if (options.rootFolders.isNotEmpty()) return options
    if (!state.needsRootFolder) {
        // First attempt: prompt for a root-folder path and stop.
        state.needsRootFolder = true
        state.rootFolderPath = ""
        state.isApplying = false
        return null
    }
    // Second attempt: a non-blank path is required.
    if (state.rootFolderPath.isBlank()) {
        state.result = "❌ Please provide a root folder path."
        state.hasError = true
        state.isApplying = false
        return null
    }
    // needsRootFolder is cleared only after creation succeeds. If creation throws, the prompt
    // stays open with the entered path kept.
    state.isCreatingRootFolder = true
    val refreshed = createAndRefresh(state.rootFolderPath)
    state.isCreatingRootFolder = false
    state.needsRootFolder = false
    return refreshed
}

private suspend fun pushRadarr(deps: ArrUiDeps, tier: TrashQualityTier, upgrades: Boolean, background: Boolean) {
    val connections = deps.connections
    val conn = connections.radarr ?: return
    val radarr = deps.radarr
    AppLogger.info(if (background) "📦 Background: Starting TRaSH Guides push to Radarr..." else "📦 Starting TRaSH Guides full configuration push to Radarr...")
    radarr.ensureCustomFormats(conn)
    radarr.applyTRaSHQualitySizes(conn)
    val newProfile = radarr.applyTRaSHQualityProfile(conn, tier.radarrProfileFile, upgrades)
    if (newProfile != null) {
        // Reads the current saved connection rather than conn, so fields saved earlier in this
        // apply are not overwritten.
        connections.radarr?.let { connections.saveRadarr(it.copy(qualityProfileId = newProfile)) }
        AppLogger.info("✅ Radarr TRaSH quality profile applied (ID: $newProfile), upgradeAllowed: $upgrades")
    }
    AppLogger.info("✅ Radarr TRaSH Guides configuration push complete")
}

private suspend fun pushSonarr(deps: ArrUiDeps, tier: TrashQualityTier, anime: TrashAnimeAudio, upgrades: Boolean, background: Boolean) {
    val connections = deps.connections
    val conn = connections.sonarr ?: return
    val sonarr = deps.sonarr
    AppLogger.info(if (background) "📦 Background: Starting TRaSH Guides push to Sonarr..." else "📦 Starting TRaSH Guides full configuration push to Sonarr...")
    sonarr.ensureCustomFormats(conn)
    try {
        // A release-profile failure is logged and skipped so that quality sizes and the profile
        // are still pushed. Cancellation still propagates.
        sonarr.ensureReleaseProfiles(conn, anime.raw, deps.settings.preferredAudioLanguage)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure here does not stop the push.
        AppLogger.warning("⚠️ Sonarr release profiles could not be applied: ${described(e)}")
    }
    // Quality sizes are applied once for each value of the flag.
    sonarr.applyTRaSHQualitySizes(conn, false)
    sonarr.applyTRaSHQualitySizes(conn, true)
    val newProfile = sonarr.applyTRaSHQualityProfile(conn, tier.sonarrProfileFile, anime.profilePreference, upgrades)
    if (newProfile != null) {
        connections.sonarr?.let { connections.saveSonarr(it.copy(qualityProfileId = newProfile)) }
        AppLogger.info("✅ Sonarr TRaSH quality profile applied (ID: $newProfile), upgradeAllowed: $upgrades")
    }
    AppLogger.info("✅ Sonarr TRaSH Guides configuration push complete")
}

/**
 * Single-server apply without UI feedback. Launched on [backgroundApplyScope]; errors are
 * only logged.
 */
internal suspend fun applySettingsInBackground(deps: ArrUiDeps, request: BackgroundApply) {
    val service = deps.trashGuides
    val connections = deps.connections
    try {
        if (request.serverType == ArrServerType.SONARR) {
            // This uses the connection captured in the request, not the one current when the
            // coroutine runs.
            val conn = request.sonarrConnection ?: return
            val apiKey = deps.sonarr.getAPIKey(conn.id)
            val options = service.fetchSonarrOptions(conn, apiKey)
            // A background apply cannot prompt for a root folder, so it stops here. The foreground
            // path offers to create one instead.
            if (options.rootFolders.isEmpty()) {
                AppLogger.warning("⚠️ Background apply skipped: no root folders configured in Sonarr")
                return
            }
            val base = service.getRecommendedSonarrConfiguration(options, request.qualityTier.profileKeywords)
            val config = base.copy(
                animeSeriesType = request.animePreference.configuration,
                sonarrSearchOnAdd = request.searchOnAdd,
                monitorPreference = request.monitorType.configuration,
                sonarrSyncMode = request.syncMode,
                seriesType = request.qualityTier.raw,
            )
            val updated = service.applySonarrConfiguration(conn, apiKey, config)
            connections.saveSonarr(updated)
            pushSonarr(deps, request.qualityTier, request.animePreference, request.upgradeExistingFiles, background = true)
        } else {
            val conn = request.radarrConnection ?: return
            val apiKey = deps.radarr.getAPIKey(conn.id)
            val options = service.fetchRadarrOptions(conn, apiKey)
            if (options.rootFolders.isEmpty()) {
                AppLogger.warning("⚠️ Background apply skipped: no root folders configured in Radarr")
                return
            }
            val base = service.getRecommendedRadarrConfiguration(options, request.qualityTier.profileKeywords)
            val config = base.copy(
                minimumAvailability = request.minimumAvailability.configuration,
                radarrSearchOnAdd = request.searchOnAdd,
                radarrSyncMode = request.syncMode,
                radarrQualityProfile = request.qualityTier.raw,
            )
            val updated = service.applyRadarrConfiguration(conn, apiKey, config)
            connections.saveRadarr(updated)
            pushRadarr(deps, request.qualityTier, request.upgradeExistingFiles, background = true)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Nothing is surfaced to the UI; the failure is only logged.
        AppLogger.error("❌ Background apply failed: ${described(e)}")
    }
}
