package ai.zallavel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Shows the window and un-minimizes it. */
internal fun showWindow(windowState: WindowState, visible: MutableState<Boolean>) {
    visible.value = true
    windowState.isMinimized = false
}

/**
 * Action that shows the window again through [showWindow], using the given window state and
 * visibility flag.
 */
internal fun showWindowAction(
    windowState: WindowState,
    visible: MutableState<Boolean>,
): () -> Unit = { showWindow(windowState, visible) }

/**
 * Binds showWindow to one window state as a no-argument callback.
 */
internal class ShowWindowAction(
    private val windowState: WindowState,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWindow(windowState, visible)
    }
}
