package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.plex.PlexService
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * What follows a Plex sign-in on this PC: a Plex Media Server installed here that nobody owns
 * yet is claimed for the signed-in account ([PlexLocalClaim]), then the library folders are
 * added to it with that account ([StackLinker.addLibraries]).
 *
 * Does nothing while no Plex account is signed in or no Plex Media Server is installed on this
 * PC. During [onboarding] a failure is thrown for the page to show; otherwise it is only logged.
 */
class PlexFirstSetup(
    private val plex: PlexService,
    private val mediaHttp: MediaHttp,
    private val linker: StackLinker,
    private val onboarding: Boolean,
) {
    /** Names this app to plex.tv for the claim; one per setup is enough for a one-time claim. */
    private val clientIdentifier = UUID.randomUUID().toString()

    suspend fun afterSignIn() {
        val token = plex.accountToken ?: return
        if (StackSetupModel.installedOnThisPc(StackService.PlexMediaServer) == null) return
        try {
            val local = PlexLocalClaim(mediaHttp)
            if (local.isUnclaimed()) local.claim(token, clientIdentifier)
            val added = linker.addLibraries(StackService.PlexMediaServer, PlexLocalClaim.LOCAL, token)
            AppLogger.info("[StackSetup] Plex Media Server on this PC set up after sign-in, $added libraries added")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (onboarding) throw e
            AppLogger.warning("[StackSetup] Plex Media Server on this PC not set up after sign-in: ${e.message}")
        }
    }
}
