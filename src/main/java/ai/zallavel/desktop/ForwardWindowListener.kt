package ai.zallavel.desktop

import kotlinx.coroutines.launch

/**
 * When the window gains focus, tells the settings sync that the window came forward and flushes
 * the feedback outbox.
 */
internal class ForwardWindowListener : java.awt.event.WindowAdapter() {
    /**
     * Runs only if registered as a window focus listener, on the AWT event thread.
     */
    override fun windowGainedFocus(e: java.awt.event.WindowEvent?) {
        DesktopGraph.settingsSync.windowCameForward()
        // The suspending flush is launched so the event thread is not blocked.
        DesktopGraph.services.scope.launch { DesktopGraph.feedbackOutbox.flush() }
    }
}
