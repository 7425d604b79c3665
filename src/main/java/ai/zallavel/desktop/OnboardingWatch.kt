package ai.zallavel.desktop

import ai.zallavel.desktop.shell.ShellModel
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/**
 * Watches the onboarding-completed flag and reacts when the user finishes
 * the welcome tutorial during this session.
 */
suspend fun watchOnboarding(shell: ShellModel) {
    // snapshotFlow emits only when the flag changes, so a true here means it just flipped to true.
    snapshotFlow { shell.hasCompletedOnboarding }
        .drop(1) // the initial value isn't a fresh dismissal.
        .collect { completed ->
            if (completed) UpdateController.onTutorialDismissed()
        }
}
