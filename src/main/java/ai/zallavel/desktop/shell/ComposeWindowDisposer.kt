package ai.zallavel.desktop.shell

import androidx.compose.ui.awt.ComposeWindow

/** Disposes the given [ComposeWindow]. */
public object ComposeWindowDisposer : (ComposeWindow) -> Unit {
    /**
     * As a function object it can be passed wherever a (ComposeWindow) -> Unit is expected.
     */
    override fun invoke(window: ComposeWindow) {
        window.dispose()
    }
}
