package ai.zallavel.desktop.settings

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerEventPass

private class TourLayerPointerInput(private val visible: Boolean) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (visible) return
        awaitPointerEventScope {
            while (true) {
                // Consuming on the Initial pass, before descendants see events, keeps them from
                // reacting to input.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
}
