package ai.zallavel.desktop.shell

import androidx.compose.runtime.MutableState
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Stores the pointer's screen location as the menu anchor when a popup-trigger
 * mouse event arrives, using the event's own screen location when the pointer
 * position is unavailable.
 */
public class TrayPopupMouseAdapter(
    private val anchor: MutableState<Point>,
) : MouseAdapter() {
    /**
     * AWT reports the popup trigger on press on some platforms and on release on others, so both
     * events are checked.
     */
    override fun mousePressed(e: MouseEvent) {
        openIfTrigger(e)
    }

    override fun mouseReleased(e: MouseEvent) {
        openIfTrigger(e)
    }

    private fun openIfTrigger(e: MouseEvent) {
        if (e.isPopupTrigger) {
            anchor.value = MouseInfo.getPointerInfo()?.location ?: e.locationOnScreen
        }
    }
}
