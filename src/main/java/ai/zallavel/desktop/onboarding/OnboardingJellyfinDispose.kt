package ai.zallavel.desktop.onboarding

import androidx.compose.runtime.DisposableEffectResult

// Releases the signing-in suppression on every exit from the step —
// activating and navigating away alike.
internal class OnboardingJellyfinDispose(
    private val onAwaitingSignIn: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Only ever passes false; this class releases the suppression and never sets it.
     */
    override fun dispose() = onAwaitingSignIn(false)
}
