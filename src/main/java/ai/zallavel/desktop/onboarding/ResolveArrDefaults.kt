package ai.zallavel.desktop.onboarding

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrRootFolders

/**
 * The quality profile id and root folder a new Radarr or Sonarr connection starts with: the
 * server's first quality profile, and for a server on this PC the watch folder (registered as a
 * root folder when the server lacks it), else the server's first root folder. The API key must
 * already be stored under [connectionId].
 */
suspend fun resolveArrDefaults(
    serverURL: String,
    connectionId: String,
    service: MediaServerServiceBase,
    settings: SettingsStore,
): Pair<Int, String> {
    val profile = service.getArray(serverURL, connectionId, "/api/v3/qualityprofile").firstOrNull()
        ?: throw IntegrationError.Unknown("${service.appName} has no quality profile.")
    val watchFolder = if (ArrRootFolders.isLocal(serverURL)) ArrRootFolders.seedInbox(settings) else null
    val root = if (watchFolder != null) {
        service.ensureRootFolder(watchFolder, serverURL, connectionId).path
    } else {
        service.getArray(serverURL, connectionId, "/api/v3/rootfolder").firstOrNull()?.optString("path")
            ?: throw IntegrationError.Unknown("${service.appName} has no root folder.")
    }
    return profile.optInt("id") to root
}
