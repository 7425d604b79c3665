package ai.zallavel.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

/** Disposable wrapper that removes the motion focus listener from the window. */
private class MotionDisposer(
    private val scope: FrameWindowScope,
    private val motion: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Must remove the same instance registered, or the window keeps calling it.
     */
    override fun dispose() {
        scope.window.removeWindowFocusListener(motion)
    }
}
