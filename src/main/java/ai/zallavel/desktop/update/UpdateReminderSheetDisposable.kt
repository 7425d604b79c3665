package ai.zallavel.desktop.update

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result of the reminder sheet's disposable effect; dispose runs when it leaves composition.
 */
internal class UpdateReminderSheetDisposable(private val updater: AppUpdater) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the sheet for an optional update defers it until later.
        val dismissed = updater.prompt.value
        // Required updates are never deferred here.
        if (dismissed != null && !dismissed.isRequiredFor(updater.installedVersion)) {
            updater.remindLater()
        }
    }
}
