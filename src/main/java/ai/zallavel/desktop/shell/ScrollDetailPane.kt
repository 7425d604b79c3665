package ai.zallavel.desktop.shell

import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.settings.scrollPaneToStep

import androidx.compose.foundation.ScrollState

/**
 * Suspends until scrollPaneToStep returns, so it must run inside a coroutine.
 */
internal suspend fun tourEffect(ctrl: SettingsTourController, category: SettingsCategory, detailScroll: ScrollState, reduceMotion: Boolean) {
    ctrl.scrollPaneToStep(category, detailScroll, reduceMotion)
}
