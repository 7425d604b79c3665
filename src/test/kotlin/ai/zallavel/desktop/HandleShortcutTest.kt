/*
 * Tests handleShortcut against a ShellModel saved in a temp directory. Compose key events built
 * without a window are fed to it, and the calls to the close callback and the settings save hook
 * are counted. handleShortcut returns true when it has consumed a key. The test walks Ctrl+S
 * before and after settings open, Ctrl+comma with and without Shift, Ctrl+slash, Escape and Ctrl+W
 * in that order. SettingsLeaveGuards.save is a shared hook, so it is set first and cleared at the
 * end.
 */
package ai.zallavel.desktop

import ai.zallavel.desktop.shell.OnboardingRecord
import ai.zallavel.desktop.shell.SettingsLeaveGuards
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet
import ai.zallavel.desktop.storage.FileKeyValueStore
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HandleShortcutTest {

    // The window hands handleShortcut Compose key events; this builds them without a window.
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, ctrl: Boolean = true, shift: Boolean = false) =
        KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)

    @Test
    fun commandKeysOpenSettingsAndSheetsCloseAndSaveOnlyInSettings() {
        val dir = Files.createTempDirectory("keys").toFile()
        // OnboardingRecord gets a lambda that returns true and a second that does nothing.
        val shell = ShellModel(FileKeyValueStore(File(dir, "shell.json")), OnboardingRecord({ true }, { }))
        var closed = 0
        var saved = 0
        fun handle(event: KeyEvent) = handleShortcut(event, shell, { closed++ }, { })

        // Set before any key is pressed so that Ctrl+S inside settings has a hook to call.
        SettingsLeaveGuards.save = { saved++ }
        // Ctrl+S is not consumed while settings are closed, and the hook is not called.
        assertFalse(handle(press(Key.S)))
        // Shift+Ctrl+, stays typeable; Ctrl+, opens settings.
        assertFalse(handle(press(Key.Comma, shift = true)))
        assertTrue(handle(press(Key.Comma)))
        assertTrue(shell.isShowingSettings)
        assertTrue(handle(press(Key.S)))
        assertEquals(1, saved)
        // Ctrl+slash opens the keyboard shortcuts sheet, and a plain Escape without Ctrl closes
        // it.
        assertTrue(handle(press(Key.Slash)))
        assertEquals(ShellSheet.KeyboardShortcuts, shell.sheet)
        assertTrue(handle(press(Key.Escape, ctrl = false)))
        assertNull(shell.sheet)
        // Ctrl+W calls the close callback passed as the third argument.
        assertTrue(handle(press(Key.W)))
        assertEquals(1, closed)
        // Clears the shared hook so no later test calls this counter.
        SettingsLeaveGuards.save = null
        dir.deleteRecursively()
    }
}
