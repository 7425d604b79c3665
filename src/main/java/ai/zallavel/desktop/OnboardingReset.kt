package ai.zallavel.desktop

import ai.zallavel.desktop.shell.ShellModel

import kotlinx.coroutines.delay

internal class OnboardingReset(private val shell: ShellModel) {
    /**
     * Suspends 300 ms, so callers resume only after the flag is cleared.
     */
    suspend operator fun invoke() {
        // Short pause before onboarding is shown again.
        delay(300L)
        shell.setOnboardingCompleted(false)
    }
}
