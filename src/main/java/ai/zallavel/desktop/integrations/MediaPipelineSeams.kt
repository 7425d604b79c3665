package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.SyncDismissals
import ai.zallavel.core.media.jellyfin.PlexLibraryCacheInvalidator
import ai.zallavel.core.media.jellyfin.WatchlistPlexCheck

/**
 * Shared media-pipeline services used by the Plex feature.
 */
class MediaPipelineSeams(
    val dismissals: SyncDismissals,
    val watchlist: WatchlistPlexCheck,
    val libraryCache: PlexLibraryCacheInvalidator,
)
