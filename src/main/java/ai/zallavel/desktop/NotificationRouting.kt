package ai.zallavel.desktop

import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.update.AppUpdater

/**
 * Routes the notification category the app was launched with.
 */
internal class NotificationRouting(
    private val shell: ShellModel,
    private val launchCategory: String?,
    private val updater: AppUpdater,
) {
    suspend operator fun invoke() {
        // A null launchCategory is passed through as is, and routeNotification decides what it
        // means.
        routeNotification(shell, launchCategory, updater)
    }
}
