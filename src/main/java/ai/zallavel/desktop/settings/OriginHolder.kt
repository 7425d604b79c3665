package ai.zallavel.desktop.settings

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

/** Mutable holder for an origin offset, starting at zero. */
internal class OriginHolder {
    var offset: Offset = Offset.Zero

    /** Takes the window position of [coords] as the new origin. */
    fun update(coords: LayoutCoordinates) {
        offset = coords.positionInWindow()
    }
}
