package ai.zallavel.desktop.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/** Detaches the focus-loss listener from the window when the effect is disposed. */
public class WindowFocusRemover(
    private val windowScope: FrameWindowScope,
    private val shut: WindowFocusCloser,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches the exact listener instance that was added; a different
        // WindowFocusCloser would leave the original attached.
        windowScope.window.removeWindowFocusListener(shut)
    }
}
