package ai.zallavel.desktop.shell

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the guard when the pane leaves composition. Identity-checked so a pane that has already
 * been replaced never clears its successor.
 */
class NavigatorDisposable(
    private val navigator: SettingsPaneNavigator,
) : DisposableEffectResult {
    override fun dispose() {
        // Reference check, because a newer pane may already have replaced active.
        if (SettingsLeaveGuards.active === navigator) SettingsLeaveGuards.active = null
    }
}
