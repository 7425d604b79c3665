package ai.zallavel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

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
