package ai.zallavel.desktop.lists

import ai.zallavel.desktop.shell.SettingsLeaveGuards

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compares by identity (===), so a save hook installed later by another effect survives this
 * dispose.
 */
internal class SaveGuardDisposable(private val save: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the slot if it still holds this save hook.
        if (SettingsLeaveGuards.save === save) {
            SettingsLeaveGuards.save = null
        }
    }
}
