package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.tmdb.TMDBClientProtocol

// What the app asks of the status loop besides its own members.

fun configure(polling: StatusPollingService, tmdb: TMDBClientProtocol) {
    polling.tmdb = tmdb
}

fun StatusPollingService.startPolling() = start()

fun StatusPollingService.stopPolling() = stop()

/** Records that Sonarr's anime series were tagged for [preference]. */
fun StatusPollingService.markAnimePreferenceEnforced(preference: String) = recordAnimePreference(preference)

/** Keeps the protected items as they are and hides the notice. */
fun StatusPollingService.keepAllProtectedItems() = keepProtected()

suspend fun removeProtectedItems(service: StatusPollingService) = service.removeStaleItems()

suspend fun restoreProtectedItemsToServers(service: StatusPollingService) = service.restoreItems()

/** Holds the Plex gate of an episode whose replacement was asked for, until the new file arrives. */
fun suspendPlexGateForReplacement(polling: StatusPollingService, sonarrId: Int, season: Int, episode: Int) =
    polling.holdPlexGate(sonarrId, season, episode)

/** Whether an upgrade of the episode is on its way in Sonarr's queue. */
fun isReplacementRequested(polling: StatusPollingService, sonarrId: Int?, season: Int, episode: Int): Boolean =
    polling.isReplacementRequested(sonarrId, season, episode)
