package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.AnimePreference
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.onboarding.resolveArrDefaults
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Background scope for applying TRaSH-Guides settings after a connection is saved.
private val trashApplyScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

private suspend fun commitSonarrConnection(
    state: ConnectFormState,
    existingConnection: SonarrConnection?,
    service: SonarrService,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
    applyTrashGuides: Boolean,
) {
    state.testing = true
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
                    serverName = "",
                    qualityProfileId = qp,
                    rootFolderPath = root,
                    syncMode = SyncMode.TWO_WAY,
                )
            }
        // Fields of an existing connection are kept; only the URL, connected flag and sync time
        // are replaced.
        c = c.copy(serverURL = serverURL, isConnected = true, lastSyncedAt = now)
        deps.connections.saveSonarr(c)
        state.showSuccess = true
        state.testing = false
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
                try {
                    // A custom format failure still lets the later steps run.
                    service.ensureCustomFormats(capturedConn)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Non-fatal here.
                }
                // Release profiles for the anime and audio language preferences.
                try {
                    // A release profile failure still lets the quality profile and size steps run.
                    service.ensureReleaseProfiles(capturedConn, capturedPref, capturedAudioLang)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Non-fatal here.
                }
                // TRaSH quality profile, applied before quality sizes.
                val profileId = service.applyTRaSHQualityProfile(capturedConn, "web-1080p", qualityPref)
                if (profileId != null) {
                    // This re-reads the stored connection so only qualityProfileId changes; if
                    // none is stored, nothing is saved.
                    deps.connections.sonarr?.let {
                        deps.connections.saveSonarr(it.copy(qualityProfileId = profileId))
                    }
                }
                // Quality sizes, applied after the quality profile is set.
                service.applyTRaSHQualitySizes(capturedConn)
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
