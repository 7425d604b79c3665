package ai.zallavel.desktop

import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.settings.handleKey
import ai.zallavel.desktop.shell.ShellModel

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.ApplicationScope

/**
 * The window's key handler. The settings tour's [handleKey] gets the event first; [handleShortcut]
 * only gets it when the tour declines it. Quitting goes through [ApplicationScope.exitApplication].
 * Returns whether the event was consumed.
 */
internal fun shortcutHandler(
    tour: SettingsTourController,
    shell: ShellModel,
    closeWindow: () -> Unit,
    application: ApplicationScope,
): (KeyEvent) -> Boolean = { event ->
    tour.handleKey(event) ||
        handleShortcut(event, shell, closeWindow) { application.exitApplication() }
}
