package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Settings → Radarr / Sonarr: connection section, plus automation and quality
 * accordions once a server is saved.
 */
@Composable
fun RadarrSettingsPage(deps: ArrUiDeps, @Suppress("UNUSED_PARAMETER") navigator: SettingsPaneNavigator) {
    ArrServicePage(deps, ArrServerType.RADARR)
}

@Composable
fun SonarrSettingsPage(deps: ArrUiDeps, @Suppress("UNUSED_PARAMETER") navigator: SettingsPaneNavigator) {
    ArrServicePage(deps, ArrServerType.SONARR)
}

/**
 * Used as the URL field's starting value only when no connection is saved.
 */
private const val RADARR_DEFAULT_URL = "http://localhost:7878"
private const val SONARR_DEFAULT_URL = "http://localhost:8989"

@Composable
private fun ArrServicePage(deps: ArrUiDeps, type: ArrServerType) {
    val isRadarr = type == ArrServerType.RADARR
    val service = type.displayName
    val api: MediaServerServiceBase = if (isRadarr) deps.radarr else deps.sonarr
    val savedId = if (isRadarr) deps.connections.radarr?.id else deps.connections.sonarr?.id
    val savedURL = if (isRadarr) deps.connections.radarr?.serverURL else deps.connections.sonarr?.serverURL
    // Keyed on type so the Radarr and Sonarr pages never share edits.
    val state = remember(type) { initialState(deps, type) }
    val scope = rememberCoroutineScope()
    val missingSearch = remember { mutableStateOf(deps.settings.missingEpisodeSearchEnabled) }

    // Remembered so every section gets the same callback. Each edit writes the whole automation
    // set at once.
    val onEdit: () -> Unit = remember(state, deps, type) {
        {
            saveAutomation(deps, type, state)
        }
    }

    val active by DesktopGraph.media.activeServer.flow.collectAsState()

    // When a server is configured, read back its stored key so a saved key shows as set on reopen.
    LaunchedEffect(type) {
        val id = savedId
        if (id != null) {
            state.storedKey = ArrStoredKey.Reading
            state.storedKey = try {
                val key = api.getAPIKey(id)
                // Fills the field only if it is still empty, so a key typed before the read
                // finishes is kept.
                if (state.apiKey.isEmpty()) state.apiKey = key
                ArrStoredKey.Stored(key)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                ArrStoredKey.Missing
            }
        }
    }

    ArrSavedRowTimer(state)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        val noun = if (isRadarr) "a movie" else "an episode"
        val upgradeNote =
            "Once a title is in ${active.libraryName}, keep looking for a " +
                "better release until it reaches the quality you chose. Off by default: turning it " +
                "on can replace much of the library with newer releases."

        // The URL and key are read when Save is pressed, so edits made while the test runs change
        // neither what is tested nor what is saved.
        val onSave: () -> Unit = {
            val url = state.serverURL
            val key = state.apiKey
            state.isTesting = true
            state.failure = null
            state.showSuccess = false
            state.highlightAPIKeyField = false
            state.highlightURLField = false
            scope.launch {
                try {
                    val ok = api.testConnection(serverURL = url, apiKey = key)
                    if (ok) {
                        // Reads the id again at save time instead of using savedId. After a first
                        // connect in the same session, a second save then reuses the stored row's
                        // id rather than minting another uppercase UUID.
                        val id = (if (isRadarr) deps.connections.radarr?.id else deps.connections.sonarr?.id)
                            ?: UUID.randomUUID().toString().uppercase()
                        // The key is stored before the connection row is written. If storing
                        // throws, no row is saved and the catch below shows the failure.
                        api.saveAPIKeyVerified(key, id)
                        state.storedKey = ArrStoredKey.Stored(key)
                        writeConnection(deps, type, id, url, state)
                        state.showSuccess = true
                    } else {
                        // A false result carries no cause, so both fields are highlighted because
                        // either could be wrong.
                        state.failure = ArrPageFailure.describing(null, service, url)
                        state.highlightAPIKeyField = true
                        state.highlightURLField = true
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    state.failure = ArrPageFailure.describing(e, service, url)
                    // Matches by equality against the two IntegrationError values. Any other
                    // exception shows the message but highlights no field.
                    if (e == IntegrationError.AuthenticationFailed) state.highlightAPIKeyField = true
                    else if (e == IntegrationError.ServerNotReachable) state.highlightURLField = true
                } finally {
                    // Runs on success, failure and cancellation alike, so the form never stays in
                    // its testing state.
                    state.isTesting = false
                }
            }
        }
        ArrConnectionSection(
            state = state,
            service = service,
            savedURL = savedURL,
            onSave = onSave,
        )
        // The accordions need a stored connection row. saveAutomation returns without writing when
        // none exists.
        if (savedId != null) {
            ArrSettingsAccordion(
                title = "Automation",
                subtitle = "Which release is taken, retries, and what happens once it arrives",
                icon = IntegrationGlyphs.gearshape2,
                expanded = state.isAutomationExpanded,
                onToggle = { state.isAutomationExpanded = !state.isAutomationExpanded },
            ) {
                ArrAfterItArrivesSection(
                    state,
                    "Stop searching once $noun is in ${active.displayName}",
                    "Once $noun is in ${active.libraryName}, $service stops looking for another copy. " +
                        "Upgrade existing files keeps searching for a better version.",
                    onEdit,
                )
                SettingsRowDivider()
                ArrSlowOrStuckSection(state = state, onEdit = onEdit)
                SettingsRowDivider()
                if (isRadarr) {
                    ArrSmartGrabSection(state = state, onEdit = onEdit)
                    SettingsRowDivider()
                }
                ArrReleaseChoiceSection(
                    state = state,
                    upgradeNote = upgradeNote,
                    onEdit = onEdit,
                )
                SettingsRowDivider()
                ArrWhenNothingIsFoundSection(
                    state = state,
                    service = service,
                    onEdit = onEdit,
                )
                if (!isRadarr) {
                    SettingsRowDivider()
                    // The local state mirrors the setting so the toggle redraws at once, while the
                    // setting itself holds the value across visits.
                    val onSearchChange: (Boolean) -> Unit = remember(deps) {
                        { it ->
                            missingSearch.value = it
                            deps.settings.missingEpisodeSearchEnabled = it
                        }
                    }
                    ArrMissingEpisodeSearchSection(
                        enabled = missingSearch.value,
                        onChange = onSearchChange,
                    )
                }
            }
            ArrSettingsAccordion(
                title = "Quality",
                subtitle = if (isRadarr) {
                    "Picture quality, when to start looking, and how requests reach Radarr"
                } else {
                    "Picture quality, anime audio, which episodes, and how requests reach Sonarr"
                },
                icon = IntegrationGlyphs.wandAndStars,
                expanded = state.isQualityExpanded,
                onToggle = { state.isQualityExpanded = !state.isQualityExpanded },
            ) {
                TrashGuidesWizard(
                    deps = deps,
                    serverType = type,
                    embedded = true,
                    applyTrigger = state.trashApplyTrigger,
                    onSettingsChanged = { changed -> state.trashSettingsChanged = changed },
                )
                // The wizard reports unapplied changes. Bumping applyTrigger asks it to apply
                // them.
                if (state.trashSettingsChanged) {
                    ArrApplyRow(service = service, onApply = { state.trashApplyTrigger++ })
                }
                ArrTrashGuidesFootnote(
                    service = service,
                    guideURL = "https://trash-guides.info/$service/",
                )
            }
        }
    }
}

/**
 * Builds form defaults from the saved row, or from fixed fallbacks when none is saved. For
 * example, 30 minutes to acquire and 1440 minutes, that is 24 hours, to download. Minimum seeders
 * falls back to a default-constructed connection's value, so that default lives in one place.
 */
private fun initialState(deps: ArrUiDeps, type: ArrServerType): ArrPageState {
    val radarr = deps.connections.radarr
    val sonarr = deps.connections.sonarr
    return if (type == ArrServerType.RADARR) {
        ArrPageState(
            hasConnection = radarr != null,
            serverURL = radarr?.serverURL ?: RADARR_DEFAULT_URL,
            unmonitorAfterPlex = radarr?.unmonitorAfterPlex ?: true,
            skipFailedMonitoringEnabled = radarr?.skipFailedMonitoringEnabled ?: true,
            acquisitionTimeoutMinutes = radarr?.acquisitionTimeoutMinutes ?: 30,
            downloadTimeoutMinutes = radarr?.downloadTimeoutMinutes ?: 1440,
            smartGrabEnabled = radarr?.smartGrabEnabled ?: true,
            minimumSeeders = radarr?.effectiveMinimumSeeders ?: RadarrConnection().effectiveMinimumSeeders,
            upgradeExistingFiles = radarr?.upgradeExistingFiles ?: false,
            availabilityFallbackEnabled = radarr?.availabilityFallbackEnabled ?: true,
            availabilityFallbackTiers = radarr?.availabilityFallbackTiers ?: ArrPageState.DEFAULT_TIERS,
        )
    } else {
        ArrPageState(
            hasConnection = sonarr != null,
            serverURL = sonarr?.serverURL ?: SONARR_DEFAULT_URL,
            unmonitorAfterPlex = sonarr?.unmonitorAfterPlex ?: true,
            skipFailedMonitoringEnabled = sonarr?.skipFailedMonitoringEnabled ?: true,
            acquisitionTimeoutMinutes = sonarr?.acquisitionTimeoutMinutes ?: 30,
            downloadTimeoutMinutes = sonarr?.downloadTimeoutMinutes ?: 1440,
            smartGrabEnabled = sonarr?.smartGrabEnabled ?: true,
            minimumSeeders = sonarr?.effectiveMinimumSeeders ?: SonarrConnection().effectiveMinimumSeeders,
            upgradeExistingFiles = sonarr?.upgradeExistingFiles ?: false,
            availabilityFallbackEnabled = sonarr?.availabilityFallbackEnabled ?: true,
            availabilityFallbackTiers = sonarr?.availabilityFallbackTiers ?: ArrPageState.DEFAULT_TIERS,
        )
    }
}

/**
 * Rewrites only the automation fields on the existing row, so the URL, id and verification stay as
 * they are. Sonarr has no smartGrabEnabled write here, matching the page, which shows Smart Grab
 * only for Radarr.
 */
private fun saveAutomation(deps: ArrUiDeps, type: ArrServerType, s: ArrPageState) {
    if (type == ArrServerType.RADARR) {
        val cur = deps.connections.radarr ?: return
        deps.connections.saveRadarr(
            cur.copy(
                upgradeExistingFiles = s.upgradeExistingFiles,
                unmonitorAfterPlex = s.unmonitorAfterPlex,
                skipFailedMonitoringEnabled = s.skipFailedMonitoringEnabled,
                acquisitionTimeoutMinutes = s.acquisitionTimeoutMinutes,
                downloadTimeoutMinutes = s.downloadTimeoutMinutes,
                smartGrabEnabled = s.smartGrabEnabled,
                availabilityFallbackEnabled = s.availabilityFallbackEnabled,
                availabilityFallbackTiers = s.availabilityFallbackTiers,
                minimumSeeders = s.minimumSeeders,
            ),
        )
    } else {
        val cur = deps.connections.sonarr ?: return
        deps.connections.saveSonarr(
            cur.copy(
                upgradeExistingFiles = s.upgradeExistingFiles,
                unmonitorAfterPlex = s.unmonitorAfterPlex,
                skipFailedMonitoringEnabled = s.skipFailedMonitoringEnabled,
                acquisitionTimeoutMinutes = s.acquisitionTimeoutMinutes,
                downloadTimeoutMinutes = s.downloadTimeoutMinutes,
                availabilityFallbackEnabled = s.availabilityFallbackEnabled,
                availabilityFallbackTiers = s.availabilityFallbackTiers,
                minimumSeeders = s.minimumSeeders,
            ),
        )
    }
}

/** Write a freshly-verified connection row — new on first connect, or in-place update. */
private fun writeConnection(deps: ArrUiDeps, type: ArrServerType, id: String, url: String, s: ArrPageState) {
    // A single timestamp is used as lastConnectedAt for the write below.
    val now = Instant.now()
    if (type == ArrServerType.RADARR) {
        // On first connect, starts from a new row with the given id and two-way sync. Otherwise it
        // copies the stored row so fields this page does not edit survive.
        val base = deps.connections.radarr ?: RadarrConnection(id, "", syncMode = SyncMode.TWO_WAY)
        deps.connections.saveRadarr(
            base.copy(
                serverURL = url,
                isConnected = true,
                lastConnectedAt = now,
                upgradeExistingFiles = s.upgradeExistingFiles,
                unmonitorAfterPlex = s.unmonitorAfterPlex,
                skipFailedMonitoringEnabled = s.skipFailedMonitoringEnabled,
                acquisitionTimeoutMinutes = s.acquisitionTimeoutMinutes,
                downloadTimeoutMinutes = s.downloadTimeoutMinutes,
                smartGrabEnabled = s.smartGrabEnabled,
                availabilityFallbackEnabled = s.availabilityFallbackEnabled,
                availabilityFallbackTiers = s.availabilityFallbackTiers,
                minimumSeeders = s.minimumSeeders,
            ),
        )
    } else {
        // Same as the Radarr branch, without smartGrabEnabled.
        val base = deps.connections.sonarr ?: SonarrConnection(id, "", syncMode = SyncMode.TWO_WAY)
        deps.connections.saveSonarr(
            base.copy(
                serverURL = url,
                isConnected = true,
                lastConnectedAt = now,
                upgradeExistingFiles = s.upgradeExistingFiles,
                unmonitorAfterPlex = s.unmonitorAfterPlex,
                skipFailedMonitoringEnabled = s.skipFailedMonitoringEnabled,
                acquisitionTimeoutMinutes = s.acquisitionTimeoutMinutes,
                downloadTimeoutMinutes = s.downloadTimeoutMinutes,
                availabilityFallbackEnabled = s.availabilityFallbackEnabled,
                availabilityFallbackTiers = s.availabilityFallbackTiers,
                minimumSeeders = s.minimumSeeders,
            ),
        )
    }
}
