package ai.zallavel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Window

/**
 * Remembers this scope's AWT window as the main window.
 */
internal suspend fun FrameWindowScope.trackMainWindow(
    mainWindow: MutableState<Window?>,
) {
    // Overwrites any earlier window; nothing here clears it.
    mainWindow.value = window
}
