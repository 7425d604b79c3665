package ai.zallavel.desktop

import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.shell.ShellModel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/**
 * Shows the window and opens the send-feedback screen with the draft for every request the hub
 * coordinator emits.
 */
internal suspend fun collectSendFeedback(
    shell: ShellModel,
    windowState: WindowState,
    visible: MutableState<Boolean>,
): Nothing {
    // Returns Nothing, so collection is expected never to end; cancel the coroutine to stop.
    HubGraph.coordinator.showSendFeedback.collect { draft ->
        showWindow(windowState, visible)
        // The window is shown first so the screen opens in a visible window.
        shell.openSendFeedback(draft)
    }
}
