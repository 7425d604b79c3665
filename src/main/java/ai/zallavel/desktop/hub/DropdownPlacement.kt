package ai.zallavel.desktop.hub

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max
import kotlin.math.min

/**
 * Popup position provider that places the dropdown below the anchor with top-aligned
 * semantics, and FLIPS ABOVE when the dropdown would overflow the window bottom.
 * If it fits neither below nor above, it is pinned near the bottom of the window,
 * but never lower than the below-anchor position.
 */
private class DropdownPlacement(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Horizontal: align dropdown LEFT edge with anchor's LEFT; if that would
        // overflow the window on the right, align the RIGHT edges instead.
        val x = anchorBounds.left
            .let { left ->
                if (left + popupContentSize.width > windowSize.width) {
                    // Can go negative when the popup is wider than the anchor's right edge; the
                    // final clamp corrects it.
                    anchorBounds.right - popupContentSize.width
                } else left
            }

        // Vertical: prefer anchor.bottom + gap. If dropdown doesn't fit, place
        // it above the anchor with a gap between its bottom and the anchor's top.
        var y = anchorBounds.bottom + gap
        // Example: window height 600, anchor bottom 500, gap 8, height 200: below would end at
        // 708, so the above position is tried.
        if (y + popupContentSize.height > windowSize.height) {
            val above = anchorBounds.top - gap - popupContentSize.height
            y = if (above >= 0) {
                // Flip above with the bottom margin.
                above
            } else {
                // Doesn't fit above either — keep a gap from the window bottom
                // and top, without going below the below-anchor position.
                min(max(windowSize.height - popupContentSize.height - gap, gap), y)
            }
        }

        // Keep the popup at least gap away from the window's left and right edges.
        val clampedX = x.coerceIn(gap, max(windowSize.width - popupContentSize.width - gap, gap))
        return IntOffset(clampedX, y)
    }
}
