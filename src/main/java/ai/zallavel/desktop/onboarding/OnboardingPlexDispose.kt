package ai.zallavel.desktop.onboarding

import androidx.compose.runtime.DisposableEffectResult

// Tears down the PIN cycle when the step leaves the screen (mirrors
// OnboardingJellyfinDispose).
internal class OnboardingPlexDispose(
    private val jobs: OnboardingPlexJobs,
    private val onAwaitingSignIn: (Boolean) -> Unit,
) : DisposableEffectResult {
    // Cancel the poll and countdown, then release the signing-in
    // suppression on every exit — activating and navigating away alike.
    override fun dispose() {
        // Jobs are cancelled first, so the poll and countdown have already been told to stop when
        // the suppression is released.
        jobs.cancel()
        onAwaitingSignIn(false)
    }
}
