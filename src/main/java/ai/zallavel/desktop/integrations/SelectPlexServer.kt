package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexServer
import ai.zallavel.core.media.plex.PlexService

internal suspend fun selectPlexServer(
    plex: PlexService,
    server: PlexServer,
) {
    // Any failure from selectServer, including cancellation, is discarded without logging.
    runCatching { plex.selectServer(server) }
}
