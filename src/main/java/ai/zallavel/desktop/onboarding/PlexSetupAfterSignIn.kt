package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.PlexFirstSetup
import ai.zallavel.desktop.stack.StackInstallers

/**
 * Runs the Plex-first setup after sign-in.
 */
internal class PlexSetupAfterSignIn(
    private val deps: OnboardingDeps,
    private val stackInstaller: StackInstallers,
) {
    suspend operator fun invoke() {
        // A new PlexFirstSetup instance is built on every call, and onboarding is always true from
        // here.
        PlexFirstSetup(
            plex = deps.media.plex,
            mediaHttp = deps.media.mediaHttp,
            linker = stackInstaller.linker,
            onboarding = true,
        ).afterSignIn()
    }
}
