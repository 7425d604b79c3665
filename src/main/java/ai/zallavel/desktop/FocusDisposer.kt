package ai.zallavel.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

/**
 * Disposable wrapper around the focus-change listener so the DisposableEffect
 * cleanup is a single call.
 */
private class FocusDisposer(
    private val scope: FrameWindowScope,
    private val focus: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Removes the exact instance that was added; a different listener object would stay attached.
     */
    override fun dispose() {
        scope.window.removeWindowFocusListener(focus)
    }
}
