package ai.zallavel.desktop

import ai.zallavel.desktop.platform.TaskbarPresence

import androidx.compose.ui.window.FrameWindowScope

/**
 * Applies the taskbar presence for this window, depending on whether the app runs tray-only.
 */
internal suspend fun FrameWindowScope.applyTaskbarPresence(trayOnly: Boolean) {
    // Acts only on this scope's AWT window.
    TaskbarPresence.apply(window, trayOnly)
}
