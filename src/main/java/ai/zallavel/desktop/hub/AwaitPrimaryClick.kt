package ai.zallavel.desktop.hub

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Remembers whether the primary button was down at the press and reports a primary click on the
 * matching release, with Shift as extend and Meta or Ctrl as toggle. A secondary press opens the
 * context menu at the press position. Press and release changes are consumed.
 */
internal suspend fun AwaitPointerEventScope.awaitPrimaryClick(
    onPrimaryClick: (extend: Boolean, toggle: Boolean) -> Unit,
    menuAt: MutableState<IntOffset?>,
) {
    var primaryDown = false
    // Never returns normally; the loop ends only when the calling coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        when (event.type) {
            PointerEventType.Press -> {
                // Saved at press because the release event's buttons no longer show the primary
                // button as down.
                primaryDown = event.buttons.isPrimaryPressed
                if (event.buttons.isSecondaryPressed) {
                    // With several pointers down, only the first change's position places the
                    // menu.
                    menuAt.value = event.changes.first().position.round()
                }
                event.changes.forEach { it.consume() }
            }
            PointerEventType.Release -> {
                if (primaryDown) {
                    val mods = event.keyboardModifiers
                    onPrimaryClick(
                        /* extend = */ mods.isShiftPressed,
                        /* toggle = */ mods.isMetaPressed || mods.isCtrlPressed,
                    )
                }
                // Reset on every release so that a later release without a primary press fires no
                // click.
                primaryDown = false
                event.changes.forEach { it.consume() }
            }
            else -> Unit
        }
    }
}
