package ai.zallavel.desktop

import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.shell.SettingsLeaveGuards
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

/** Opens the part of the app a clicked notification points at. */
internal fun routeNotification(shell: ShellModel, category: String?, updater: AppUpdater? = null) {
    // A null or unrecognised category does nothing, and APP_UPDATE does nothing without an
    // updater.
    when (category) {
        "APP_UPDATE" -> updater?.showReady()
        "PROCESSING_COMPLETE" -> {
            shell.sheet = null
            // Leaving settings goes through the leave guards rather than closing settings
            // directly.
            SettingsLeaveGuards.attemptLeave(shell::closeSettings)
        }
        "WATCHLIST_UPDATE" -> shell.openSettings(SettingsCategory.Requests)
    }
}
