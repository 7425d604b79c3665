package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import kotlin.math.max
import kotlin.math.min

/**
 * Where the tooltip sits and which way its arrow points. [origin] is the
 * card's top-left in the container's coordinates; [arrowX] is the arrow
 * tip's horizontal offset from the card's left edge.
 */
internal class TourPlacement private constructor(
    val origin: Offset,
    val arrow: Arrow,
    val arrowX: Float,
) {
    enum class Arrow { None, Up, Down }

    companion object {
        /** Card centered in the bounds, without an arrow. */
        fun centered(tip: Offset, bounds: Size, d: Density): TourPlacement = with(d) {
            // The top is held at least base spacing from the edge even when the card is taller
            // than the bounds; x is not clamped.
            TourPlacement(
                origin = Offset(
                    (bounds.width - tip.x) / 2,
                    max(MacTokens.Spacing.base.toPx(), (bounds.height - tip.y) / 2),
                ),
                arrow = Arrow.None,
                arrowX = 0f,
            )
        }

        /** Card just below the hole, flipping above when it won't fit, clamped to the chrome. */
        fun around(hole: Rect, tip: Offset, bounds: Size, d: Density): TourPlacement {
            with(d) {
                val gap = MacTokens.Spacing.mdPlus.toPx()
                val margin = MacTokens.Spacing.sm.toPx()
                // Strict comparisons: a card that would exactly touch the margin counts as not
                // fitting.
                val fitBelow = hole.bottom + gap + tip.y < bounds.height - margin
                val fitAbove = hole.top - gap - tip.y > margin

                // A card wider than the bounds minus both margins drops maxX to margin, pinning
                // the card to the left margin.
                val maxX = max(margin, bounds.width - tip.x - margin)
                // Inset from the hole's left edge by at most xxxl; a narrow hole can push this
                // left of the hole, and x clamps it.
                val idealX = hole.left + minOf(
                    MacTokens.Spacing.xxxl.toPx(),
                    (hole.right - hole.left) / 2 - MacTokens.Spacing.lg.toPx(),
                )
                val x = min(max(margin, idealX), maxX)
                // Keep the arrow on the hole, not merely on the card.
                val edgePad = MacTokens.Spacing.base.toPx()
                // Aims at the hole's midpoint (at most d60 from its left edge), made relative to
                // the card, and kept edgePad clear of the left side and twice that of the right.
                val arrowX = min(
                    max(edgePad, hole.left + minOf((hole.right - hole.left) / 2, MacTokens.Dimension.d60.toPx()) - x),
                    max(edgePad, tip.x - edgePad * 2),
                )

                // Preference order: below, then above, then inside the hole, then parked.
                return when {
                    fitBelow -> {
                        TourPlacement(
                            origin = Offset(x, hole.bottom + gap),
                            arrow = Arrow.Up,
                            arrowX = arrowX,
                        )
                    }
                    fitAbove -> {
                        TourPlacement(
                            origin = Offset(x, hole.top - gap - tip.y),
                            arrow = Arrow.Down,
                            arrowX = arrowX,
                        )
                    }
                    // A hole large enough to hold the card: float centered
                    // on the hole without an arrow.
                    hole.right - hole.left >= tip.x + gap * 2 &&
                        hole.bottom - hole.top >= tip.y + gap * 2 -> {
                        TourPlacement(
                            origin = Offset(hole.center.x - tip.x / 2, hole.center.y - tip.y / 2),
                            arrow = Arrow.None,
                            arrowX = 0f,
                        )
                    }
                    else -> {
                        // Nothing fits beside it: park at the freer vertical edge.
                        val parkY = if (bounds.height - hole.bottom >= hole.top) {
                            max(margin, bounds.height - tip.y - margin)
                        } else margin
                        // Right-aligned near the hole's right edge, clamped to the same range as
                        // x.
                        val parkX = min(max(margin, hole.right - tip.x - MacTokens.Spacing.md.toPx()), maxX)
                        TourPlacement(origin = Offset(parkX, parkY), arrow = Arrow.None, arrowX = 0f)
                    }
                }
            }
        }
    }
}
