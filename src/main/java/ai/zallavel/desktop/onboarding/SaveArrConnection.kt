package ai.zallavel.desktop.onboarding

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrRootFolders
import ai.zallavel.desktop.integrations.ArrUiDeps
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Saves a Radarr or Sonarr found (or installed) by setup: stores [apiKey], then saves the
 * connection at [url] as connected. An existing connection keeps its id and its other settings,
 * so the stored key and the saved connection stay paired; a new one starts from the server's
 * first quality profile and its root folder ([resolveArrDefaults]). With [setThisPc] an existing
 * connection's root folder is also pointed at this PC's watch folder.
 *
 * Returns the connection id. A key that can't be stored throws [ArrKeyNotStoredException] and
 * nothing is saved.
 */
internal suspend fun saveArrConnection(
    service: ExpressSetupOrchestrator.Service,
    url: String,
    apiKey: String,
    setThisPc: Boolean,
    arr: ArrUiDeps,
    store: SettingsStore,
): String {
    val radarr = service == ExpressSetupOrchestrator.Service.Radarr
    val existingId = if (radarr) arr.connections.radarr?.id else arr.connections.sonarr?.id
    val id = existingId ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
    val manager = if (radarr) arr.radarr else arr.sonarr
    try {
        manager.saveAPIKeyVerified(apiKey, id)
    } catch (e: Exception) {
        throw ArrKeyNotStoredException(e)
    }
    val thisPc = if (setThisPc) ArrRootFolders.seedInbox(store) else null
    val now = Instant.now()
    if (radarr) {
        val saved = arr.connections.radarr ?: resolveArrDefaults(url, id, manager, store).let { (profile, root) ->
            RadarrConnection(id = id, qualityProfileId = profile, rootFolderPath = root, syncMode = SyncMode.TWO_WAY)
        }
        arr.connections.saveRadarr(
            saved.copy(serverURL = url, isConnected = true, lastConnectedAt = now, rootFolderPath = thisPc ?: saved.rootFolderPath),
        )
    } else {
        val saved = arr.connections.sonarr ?: resolveArrDefaults(url, id, manager, store).let { (profile, root) ->
            SonarrConnection(id = id, qualityProfileId = profile, rootFolderPath = root, syncMode = SyncMode.TWO_WAY)
        }
        arr.connections.saveSonarr(
            saved.copy(serverURL = url, isConnected = true, lastConnectedAt = now, rootFolderPath = thisPc ?: saved.rootFolderPath),
        )
    }
    return id
}
