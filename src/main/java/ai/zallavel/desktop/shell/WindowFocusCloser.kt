package ai.zallavel.desktop.shell

import androidx.compose.runtime.State
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Close the menu when it loses focus, unless it is pinned. The current close
 * callback is read from [close] at the time focus is lost.
 */
public class WindowFocusCloser(
    private val close: State<() -> Unit>,
) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent) {
        // pinned is read on every focus loss, so pinning while the menu is open takes effect at
        // once.
        if (!TrayMenuPreview.pinned) {
            close.value()
        }
    }
}
