package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.PlexFirstSetup
import ai.zallavel.desktop.stack.StackInstallers

/**
 * Runs the Plex-first setup after sign-in.
 */
internal class PlexSetupAfterSignInNested(
    private val deps: OnboardingDeps,
    private val stackInstaller: StackInstallers,
) {
    suspend operator fun invoke() {
        // Same steps as PlexSetupAfterSignIn; a new PlexFirstSetup with onboarding = true is built
        // per call.
        PlexFirstSetup(
            plex = deps.media.plex,
            mediaHttp = deps.media.mediaHttp,
            linker = stackInstaller.linker,
            onboarding = true,
        ).afterSignIn()
    }
}
