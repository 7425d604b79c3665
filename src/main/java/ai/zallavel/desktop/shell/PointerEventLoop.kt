package ai.zallavel.desktop.shell

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Hoisted (file-level) pointer-event loop handler; awaitPointerEvent suspends
// until the next pointer event arrives on this surface.
private val pointerEventLoop: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Each event is awaited and dropped; the loop ends only when the pointer input scope is
        // cancelled.
        while (true) {
            awaitPointerEvent()
        }
    }
}
