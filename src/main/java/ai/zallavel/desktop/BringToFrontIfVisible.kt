package ai.zallavel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/**
 * Raises the window to the front when it is already visible.
 */
internal suspend fun FrameWindowScope.bringToFrontIfVisible(visible: MutableState<Boolean>) {
    // A hidden window is left alone rather than raised.
    if (visible.value) {
        window.toFront()
    }
}
