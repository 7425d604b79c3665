package ai.zallavel.desktop

import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.shell.ShellModel
import kotlinx.coroutines.flow.FlowCollector

internal class TourClaimCollector(
    private val shell: ShellModel,
    private val tour: SettingsTourController,
) : FlowCollector<Boolean> {
    /**
     * Changes during a preview are dropped, not deferred. Ending the preview does not replay them.
     */
    override suspend fun emit(value: Boolean) {
        // Ignore changes while an onboarding page is being previewed.
        if (shell.onboardingPreviewPage != null) return

        if (value) {
            tour.claimFirstShowing()
        } else {
            // Onboarding was reset: re-arm the tour.
            tour.forget()
        }
    }
}
