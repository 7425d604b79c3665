package ai.zallavel.desktop

import ai.zallavel.desktop.theme.SystemReduceMotion

import androidx.compose.runtime.MutableState

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Re-reads the system reduce-motion setting whenever the window gains focus.
 */
internal class ReduceMotionListener(private val reduceMotion: MutableState<Boolean>) :
    WindowAdapter() {
    /**
     * Checking on focus picks up system changes made while the app was in the background.
     */
    override fun windowGainedFocus(e: WindowEvent?) {
        reduceMotion.value = SystemReduceMotion.read()
    }
}
