package ai.zallavel.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

/**
 * Disposable wrapper — removes the forwarding focus listener from the window
 * when the DisposableEffect leaves.
 */
private class ForwardDisposer(
    private val scope: FrameWindowScope,
    private val forward: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so forwarding never outlives it.
     */
    override fun dispose() {
        scope.window.removeWindowFocusListener(forward)
    }
}
