package ai.zallavel.desktop

import ai.zallavel.desktop.shell.SettingsLeaveGuards
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The main window's shortcuts: Esc, Ctrl/Cmd+, (settings), Ctrl/Cmd+/ (shortcuts sheet),
 * Ctrl/Cmd+W (close), Ctrl/Cmd+Q (quit) and Ctrl/Cmd+S (save in settings). Returns whether the
 * event was consumed.
 */
internal fun handleShortcut(event: KeyEvent, shell: ShellModel, closeWindow: () -> Unit, quit: () -> Unit): Boolean {
    // Only key-down events are handled. Key-up events pass through untouched.
    if (event.type != KeyEventType.KeyDown) return false
    // Ctrl or Meta both count as the command modifier, covering Windows, Linux and macOS in one
    // check.
    val command = event.isCtrlPressed || event.isMetaPressed
    return when {
        // Escape is consumed only when the shell reports it cancelled something.
        event.key == Key.Escape -> shell.cancel()
        // Shift+comma is left alone so the character can still be typed.
        command && !event.isShiftPressed && event.key == Key.Comma -> true.also { shell.openSettings() }
        command && event.key == Key.Slash -> true.also { shell.sheet = ShellSheet.KeyboardShortcuts }
        command && event.key == Key.W -> true.also { closeWindow() }
        command && event.key == Key.Q -> true.also { quit() }
        // Save is consumed only in settings and only when a leave guard has registered a save
        // action. Otherwise the event passes through.
        command && event.key == Key.S && shell.isShowingSettings ->
            SettingsLeaveGuards.save?.let { it(); true } ?: false
        else -> false
    }
}
