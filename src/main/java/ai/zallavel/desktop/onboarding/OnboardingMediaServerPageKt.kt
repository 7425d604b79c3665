package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.integrations.jellyfinDescribed
import ai.zallavel.desktop.integrations.jellyfinRethrowIfCancelled
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stores the form's activation state. */
private fun setActivation(cell: MutableState<Activation>, value: Activation) {
    cell.value = value
}

/**
 * Makes the given Jellyfin connection the household's media server, unless it
 * already is. The switch runs in [scope]; its outcome lands in [cell].
 */
private fun activate(
    deps: OnboardingDeps,
    media: MediaServices,
    scope: CoroutineScope,
    cell: MutableState<Activation>,
    connection: JellyfinConnection,
) {
    // Only the household owner may switch the media server.
    if (!deps.isHouseholdOwner()) return
    val active = media.activeServer.current
    // A matching serverId means this server is already active, so no switch runs and the cell
    // skips Working.
    if (active is ActiveMediaServer.Jellyfin &&
        active.config.serverId == connection.config.serverId
    ) {
        setActivation(cell, Activation.Active)
        return
    }
    // Set before launching so the form shows progress while the switch runs.
    setActivation(cell, Activation.Working)
    scope.launch {
        val outcome = try {
            val config = connection.config
            val client = JellyfinClient(
                baseUrl = config.baseUrl,
                serverId = config.serverId,
                http = media.mediaHttp,
                keychain = media.jellyfinKeychain,
            )
            val report = media.jellyfinSwitch.prepare(config, connection.userId, client)
            // Needs prepare's report, so it must run second. A throw from either call leaves the
            // form Failed.
            media.jellyfinSwitch.makeActive(config, report)
            Activation.Active
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, so it goes to this call
            // before anything is logged or reported as failure.
            jellyfinRethrowIfCancelled(e)
            AppLogger.warning(
                "Onboarding: Jellyfin could not be made the household's media server: ${e.jellyfinDescribed}"
            )
            Activation.Failed(
                "Signed in, but Plex is still the household’s media server: ${e.jellyfinDescribed}"
            )
        }
        setActivation(cell, outcome)
    }
}
