package ai.zallavel.desktop.detail

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * The "is this already in the household library?" facts the detail screen keys off, threaded
 * through the composables instead of re-derived at each call site.
 */
class PlexLibraryState(
    val tmdbId: Int,
    val isMovie: Boolean,
    private val settings: SettingsStore,
    /** Optimistic flag set by a just-completed download: [isInLibrary] reads true immediately. */
    private val isDownloadedInPlex: Boolean = false,
) {
    /** True when this title is in the household's configured media library. */
    val isInLibrary: Boolean
        get() = when (PipelineUi.activeMediaServerStore.current) {
            is ActiveMediaServer.Jellyfin -> PipelineUi.mediaLibraryKeys.itemKey(tmdbId) != null ||
                isDownloadedInPlex
            else -> when {
                // Not connected to Plex → nothing is resolvable.
                !PipelineUi.plexService.isIntegrationConnected() -> false
                else -> PipelineUi.plexTokenSync.pullRatingKeyIndex()[tmdbId] != null ||
                    isDownloadedInPlex
            }
        }

    /**
     * Plex rating key for this title, or null, looked up again on every read; used for deep links
     * only when Jellyfin is not the active server.
     */
    val ratingKey: String?
        get() = PipelineUi.plexTokenSync.ratingKey(tmdbId)

    /**
     * Both notes name whichever server is active when they are read, so switching servers changes
     * the wording.
     */
    val alreadyInLibraryNote: String
        get() = "This title is already in ${PipelineUi.activeMediaServerStore.current.libraryName}."

    val noLongerInLibraryNote: String
        get() = "This title is no longer in ${PipelineUi.activeMediaServerStore.current.libraryName}."

    val activeJellyfin: JellyfinConfig?
        get() = (PipelineUi.activeMediaServerStore.current as? ActiveMediaServer.Jellyfin)?.config

    val jellyfinItemId: String?
        get() = PipelineUi.mediaLibraryKeys.jellyfinItemId(tmdbId, isMovie)

    /**
     * With Jellyfin active, only a Jellyfin item id enables the link; the Plex rating key counts
     * only when no Jellyfin server is active.
     */
    val canDeepLink: Boolean
        get() = activeJellyfin?.let { jellyfinItemId != null } ?: (ratingKey != null)

    val plexContentType: PlexDeepLink.ContentType
        get() = if (isMovie) PlexDeepLink.ContentType.MOVIE else PlexDeepLink.ContentType.SHOW
}
