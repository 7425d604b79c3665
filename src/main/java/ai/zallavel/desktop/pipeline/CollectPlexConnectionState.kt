package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.settings.SettingsSeams

/** Mirrors the Plex connection state onto the settings seams; collects for as long as it runs. */
suspend fun collectPlexConnectionState(media: MediaServices, seams: SettingsSeams) {
  // Suspends until the flow completes or this coroutine is cancelled.
  media.plex.connectionState.collect(PlexConnectionSeamCollector(seams))
}
