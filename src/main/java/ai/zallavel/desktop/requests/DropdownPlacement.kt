package ai.zallavel.desktop.requests

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places an overflow dropdown: top-aligned under its `…` trigger when it fits
 * in the window, opening upward (bottom edge just above the trigger) when it
 * doesn't, and at least `gap` from the window edges either way. Horizontal
 * runs from the trigger's left edge, or ends at the trigger's right edge when
 * it would overflow the window, then is clamped into the window.
 */
internal class DropdownPlacement(
    private val gap: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Only the popup's width against the window decides the side. For example, with left 700,
        // width 200 and window 800, the popup overflows, so it ends at the trigger's right edge.
        val x = if (anchorBounds.left + popupContentSize.width > windowSize.width) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }
        val below = anchorBounds.bottom + gap
        val y = when {
            below + popupContentSize.height <= windowSize.height -> below
            anchorBounds.top - gap - popupContentSize.height >= 0 ->
                anchorBounds.top - gap - popupContentSize.height
            else ->
                // Too tall for either side: align to the window's bottom
                // margin, no higher than the top margin and no lower than
                // just below the trigger.
                (windowSize.height - popupContentSize.height - gap)
                    .coerceAtLeast(gap)
                    .coerceAtMost(below)
        }
        // The upper bound is floored at gap because coerceIn throws when min exceeds max. With
        // window 300, popup 290 and gap 8, the bound is 2, raised to 8, so x is 8.
        val clampedX = x.coerceIn(gap, (windowSize.width - popupContentSize.width - gap).coerceAtLeast(gap))
        return IntOffset(clampedX, y)
    }
}
