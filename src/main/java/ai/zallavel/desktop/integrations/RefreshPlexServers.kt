package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexService

import java.util.concurrent.CancellationException

internal suspend fun refreshPlexServers(plex: PlexService) = try {
    plex.refreshServers()
    AppLogger.info("Refreshed Plex server connections")
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    AppLogger.error("Failed to refresh servers: ${error.localizedDescriptionText()}")
}
