package ai.zallavel.desktop.detail

import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PlexServerSyncInfo

/**
 * Opens an episode in the native Plex app: resolves the episode's Plex rating
 * key for deep-link playback, falling back to opening the show page when the
 * episode can't be resolved. Surfaces a notice on a failed open.
 */
internal suspend fun openPlexEpisode(
    serverInfo: PlexServerSyncInfo,
    deepLink: PlexDeepLink,
    showRatingKey: String,
    localSeasonNumber: Int,
    epNum: Int,
    token: String,
    state: SeasonPageState,
) {
    // Without a server base URL no episode lookup is attempted, so the show page opens instead.
    val episodeRK = serverInfo.serverBaseURL?.let { server ->
        deepLink.resolveEpisodeRatingKey(showRatingKey, localSeasonNumber, epNum, server, token)
    }
    if (episodeRK != null) {
        if (!deepLink.openInPlex(episodeRK, PlexDeepLink.ContentType.EPISODE, serverInfo.machineId)) {
            state.notice.value = plexOpenFailed(epNum)
        }
    } else {
        // The failure notice still names the episode number, even though the show page was opened.
        if (!deepLink.openInPlex(showRatingKey, PlexDeepLink.ContentType.SHOW, serverInfo.machineId)) {
            state.notice.value = plexOpenFailed(epNum)
        }
    }
}
