package ai.zallavel.desktop.hub

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max

/**
 * A [PopupPositionProvider] that places the popup's top-left corner at a fixed
 * offset ([at]) from the anchor's top-left.
 *
 * The provider clamps so the popup stays inside the window, never extending
 * past its left, top, right or bottom edge.
 */
internal class AtPointer(private val at: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The max(0, ...) keeps the upper bound from going negative, so coerceIn never throws; a
        // popup wider than the window pins to 0. Example: window 800, popup 300, anchor left 600,
        // at.x 50 gives 650, clamped to 500.
        val x = (anchorBounds.left + at.x).coerceIn(0, max(0, windowSize.width - popupContentSize.width))
        val y = (anchorBounds.top + at.y).coerceIn(0, max(0, windowSize.height - popupContentSize.height))
        return IntOffset(x, y)
    }
}
