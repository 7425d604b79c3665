package ai.zallavel.desktop.discover

import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.DisposableEffectResult

/**
 * `DiscoverView`'s dispose action; clears the navigator's root trailing content.
 */
class ClearRootTrailingOnDispose(private val navigator: SettingsPaneNavigator) : DisposableEffectResult {
	override fun dispose() {
		// Null clears it so the trailing content does not outlive DiscoverView.
		navigator.rootTrailing = null
	}
}
