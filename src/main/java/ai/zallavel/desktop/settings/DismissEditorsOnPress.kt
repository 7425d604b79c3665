package ai.zallavel.desktop.settings

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Idle watcher: closes any open inline editor on an outside click at Initial pass. */
internal suspend fun AwaitPointerEventScope.dismissEditorsOnPress(editor: ChipEditors) {
    while (true) {
        // Initial pass sees the press before child buttons or fields consume it, so every press
        // reaches this check.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            val at = event.changes.firstOrNull()?.position ?: continue
            val rootCoords = editor.root ?: continue
            // Mapping detached coordinates to root throws, so presses during detach are ignored.
            if (!rootCoords.isAttached) continue
            // Bounds are kept in root coordinates, so the press is mapped the same way.
            editor.dismissOutside(rootCoords.localToRoot(at))
        }
    }
}
