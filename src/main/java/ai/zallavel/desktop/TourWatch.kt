package ai.zallavel.desktop

import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.shell.ShellModel
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/**
 * Claims the Settings tour whenever the welcome tutorial is completed and
 * forgets it when onboarding is reset.
 */
internal suspend fun watchTour(shell: ShellModel, tour: SettingsTourController) {
    // Each later flip reaches TourClaimCollector: true claims the tour, false forgets it.
    snapshotFlow { shell.hasCompletedOnboarding }
        .drop(1) // the initial value isn't a fresh completion.
        .collect(TourClaimCollector(shell, tour))
}
