package ai.zallavel.desktop.lists

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup below its anchor with [gap] pixels between them, flipping above the anchor when it
 * does not fit below. The x is clamped to stay inside the window; when neither side fits, the y is
 * clamped into the window but never lower than the below position.
 */
internal class ListsDropdownPlacement(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // If the popup would run past the right edge when aligned to the anchor's left side, align
        // its right edge with the anchor's right edge instead.
        val x = if (anchorBounds.left + popupContentSize.width > windowSize.width) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }

        val belowY = anchorBounds.bottom + gap
        val aboveY = anchorBounds.top - gap - popupContentSize.height
        val y = when {
            belowY + popupContentSize.height <= windowSize.height -> belowY
            aboveY >= 0 -> aboveY
            else -> (windowSize.height - popupContentSize.height - gap).coerceAtLeast(gap).coerceAtMost(belowY)
        }

        // The upper bound is raised to at least gap so coerceIn never gets max below min. Example:
        // window 300, popup 290, gap 8 gives bound 2, raised to 8, so x is 8.
        return IntOffset(
            x.coerceIn(gap, (windowSize.width - popupContentSize.width - gap).coerceAtLeast(gap)),
            y,
        )
    }
}
