/*
 * Tests ShellModel's Escape handling and onboarding restore over a FileKeyValueStore in a temp
 * folder. Each cancel call peels one layer, first an open sheet, then a dirty settings page
 * through its LeaveGuard, then settings itself, and it returns false once nothing is left.
 * SettingsLeaveGuards holds the active navigator globally, so cleanUp resets it after every test.
 */
package ai.zallavel.desktop.shell

import ai.zallavel.desktop.storage.FileKeyValueStore
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShellModelTest {
    private val dir: File = Files.createTempDirectory("shell").toFile()
    private val store = FileKeyValueStore(File(dir, "zallavel_shell.json"))

    @AfterTest
    fun cleanUp() {
        // active is shared across tests; resetting it keeps one test's navigator from reaching the
        // next.
        SettingsLeaveGuards.active = null
        dir.deleteRecursively()
    }

    @Test
    fun escapeClosesTheSheetThenStepsBackThenLeavesThroughTheGuard() {
        val shell = ShellModel(store, OnboardingRecord({ true }, { }))
        shell.openSettings(SettingsCategory.Folders)
        shell.sheet = ShellSheet.KeyboardShortcuts
        val navigator = SettingsPaneNavigator(mutableStateListOf())
        SettingsLeaveGuards.setActive(navigator)
        // isDirty is always true, so the page can only be popped by running the guard's pending
        // action.
        val guard = LeaveGuard().apply { isDirty = { true } }
        navigator.push(SettingsPage(title = "Rule", leaveGuard = guard) { })

        assertTrue(shell.cancel())
        assertNull(shell.sheet)
        assertTrue(shell.isShowingSettings)
        // The dirty page holds the pop until its guard runs it.
        assertTrue(shell.cancel())
        assertEquals(1, navigator.depth)
        // pending holds the deferred pop; calling it performs the pop, and depth drops from 1 to
        // 0.
        guard.pending!!()
        assertEquals(0, navigator.depth)
        // At the pane's root Esc leaves settings, back to the start category.
        assertTrue(shell.cancel())
        assertFalse(shell.isShowingSettings)
        assertEquals(SettingsCategory.START, shell.settingsCategory)
        assertFalse(shell.cancel())
        // Only the navigator still registered is cleared.
        SettingsLeaveGuards.clearActive(SettingsPaneNavigator(mutableStateListOf()))
        assertEquals(navigator, SettingsLeaveGuards.active)
    }

    @Test
    fun restoreCarriesTheShellStoresOnboardingFlagOverOnce() {
        // The completed flag is written only to the shell store, while the record handed to the
        // model starts false.
        OnboardingRecord.inStore(store).write(true)
        var recorded = false
        val shell = ShellModel(store, OnboardingRecord({ recorded }, { recorded = it }))
        assertFalse(shell.hasCompletedOnboarding)
        shell.restore()
        assertTrue(shell.hasCompletedOnboarding)
        assertTrue(recorded)
        // A later reset stands: the shell store no longer says onboarded.
        shell.setOnboardingCompleted(false)
        // Restoring again after the reset must not bring the old flag back.
        shell.restore()
        assertFalse(shell.hasCompletedOnboarding)
    }
}
