package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.settings.SettingsStore

/**
 * Wraps disconnectPlex so it can be passed as a () -> Unit callback.
 */
internal class PlexDisconnectAction(
    private val plex: PlexService,
    private val settings: SettingsStore,
) : () -> Unit {
    override fun invoke() {
        disconnectPlex(plex = plex, settings = settings)
    }
}
