package ai.zallavel.desktop.pipeline

import ai.zallavel.core.media.plex.PlexConnectionState
import ai.zallavel.desktop.settings.SettingsSeams
import kotlinx.coroutines.flow.FlowCollector

/** Routes the Plex connection state onto the settings seams. */
internal class PlexConnectionSeamCollector(
  private val seams: SettingsSeams,
) : FlowCollector<PlexConnectionState> {
  override suspend fun emit(value: PlexConnectionState) {
    // Only the isConnected flag is forwarded; other connection-state fields are ignored.
    seams.plexConnected = value.isConnected
  }
}
