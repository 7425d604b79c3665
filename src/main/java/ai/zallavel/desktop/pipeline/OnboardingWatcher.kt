package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.ShellModel
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

class OnboardingWatcher(private val shell: ShellModel) {
    suspend fun run() {
        // Calls onboardingCompleted when the flag starts true or turns true; a change cancels an
        // unfinished call.
        snapshotFlow { shell.hasCompletedOnboarding }
            .collectLatest { completed ->
                if (completed) PipelineShell.onboardingCompleted()
            }
    }
}
