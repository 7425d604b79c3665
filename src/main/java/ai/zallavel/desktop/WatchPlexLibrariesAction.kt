package ai.zallavel.desktop

import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.stack.PlexFirstSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

/** Watches the Plex connection and runs first-setup's after-sign-in step when Plex connects. */
internal class WatchPlexLibrariesAction(
    private val media: MediaServices,
    private val setup: PlexFirstSetup,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the connection flow completes or the coroutine is cancelled.
     */
    override suspend fun invoke(s: CoroutineScope) {
        // Each change to "connected" outside demo mode triggers PlexFirstSetup.afterSignIn.
        val connected = ConnectedFlow(media.plex.connectionState).distinctUntilChanged()
        // Distinct runs before the demo filter, so a connect seen in demo mode is dropped until
        // Plex disconnects and reconnects.
        NotDemoFilterFlow(connected)
            .collect(PlexSignInCollector(setup))
    }
}
