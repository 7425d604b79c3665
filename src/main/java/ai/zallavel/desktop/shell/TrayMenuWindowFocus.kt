package ai.zallavel.desktop.shell

import androidx.compose.ui.window.FrameWindowScope

/**
 * Rounds the menu window's corners, then brings it to the front and gives it
 * focus.
 */
public fun focusTrayMenuWindow(frame: FrameWindowScope) {
    roundWindowCorners(frame.window)
    // Raised before focus is requested, so focus goes to a window already in front.
    frame.window.toFront()
    frame.window.requestFocus()
}
