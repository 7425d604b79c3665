package ai.zallavel.desktop.onboarding

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrRootFolders
import ai.zallavel.desktop.integrations.ArrUiDeps
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Saves a Radarr or Sonarr found (or installed) by setup: stores [apiKey], then saves the
 * connection at [url] as connected. An existing connection keeps its id and its other settings,
 * so the stored key and the saved connection stay paired. With [setThisPc] the connection's root
 * folder is pointed at this PC's watch folder right away; otherwise [ArrRootFolders] follows it.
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
    val existingId = when (service) {
        ExpressSetupOrchestrator.Service.Radarr -> arr.connections.radarr?.id
        ExpressSetupOrchestrator.Service.Sonarr -> arr.connections.sonarr?.id
    }
    val id = existingId ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
    val manager = if (service == ExpressSetupOrchestrator.Service.Radarr) arr.radarr else arr.sonarr
    try {
        manager.saveAPIKeyVerified(apiKey, id)
    } catch (e: Exception) {
        throw ArrKeyNotStoredException(e)
    }
    val root = if (setThisPc) ArrRootFolders.seedInbox(store) else null
    val now = Instant.now()
    when (service) {
        ExpressSetupOrchestrator.Service.Radarr -> {
            val saved = arr.connections.radarr ?: RadarrConnection(id = id)
            arr.connections.saveRadarr(
                saved.copy(serverURL = url, isConnected = true, lastConnectedAt = now, rootFolderPath = root ?: saved.rootFolderPath),
            )
        }
        ExpressSetupOrchestrator.Service.Sonarr -> {
            val saved = arr.connections.sonarr ?: SonarrConnection(id = id)
            arr.connections.saveSonarr(
                saved.copy(serverURL = url, isConnected = true, lastConnectedAt = now, rootFolderPath = root ?: saved.rootFolderPath),
            )
        }
    }
    return id
}
