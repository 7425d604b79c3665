package ai.zallavel.desktop

import ai.zallavel.desktop.update.AppUpdater
import ai.zallavel.desktop.update.UpdateCopy
import ai.zallavel.desktop.update.UpdateInstaller
import ai.zallavel.desktop.update.Updates

import androidx.compose.runtime.MutableState

/**
 * Does nothing when updateOutcome is null. A failed outcome is both recorded and stored as an
 * Installed result, so the update sheet sees failures too.
 */
internal class UpdateResultNotice(
    private val updateOutcome: UpdateInstaller.Outcome?,
    private val updater: AppUpdater,
    private val visible: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A failed install is recorded against the version it targeted.
        if (updateOutcome is UpdateInstaller.Outcome.Failed) updater.recordFailure(updateOutcome.to)
        // The result is kept in Updates.result for the update sheet; the toast
        // is posted only while the window is hidden.
        if (updateOutcome != null) {
            Updates.result = Updates.Result.Installed(updateOutcome)
            // Visibility is read once, when this runs, so later changes don't post the toast.
            val shown = visible.value
            if (!shown) DesktopGraph.notifier.post(
                "app-update-result",
                updateToastTitle(updateOutcome),
                updateToastBody(updateOutcome),
                false,
                "APP_UPDATE",
            )
        }
    }
}

internal fun updateToastTitle(outcome: UpdateInstaller.Outcome): String = when (outcome) {
    is UpdateInstaller.Outcome.Updated -> UpdateCopy.updatedTitle(outcome.to)
    is UpdateInstaller.Outcome.Failed -> UpdateCopy.failedTitle(outcome.to)
}

/**
 * A failed update shows its detail text as the body, and a successful one a fixed prompt to open
 * the app.
 */
internal fun updateToastBody(outcome: UpdateInstaller.Outcome): String = when (outcome) {
    is UpdateInstaller.Outcome.Updated -> "Open ZallaVel to see what's new."
    is UpdateInstaller.Outcome.Failed -> outcome.detail
}
