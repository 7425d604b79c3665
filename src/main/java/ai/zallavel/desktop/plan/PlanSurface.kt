package ai.zallavel.desktop.plan

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** The plan cards' surface: their shape and the ink drawn on them. */
object PlanSurface {
    /** A plan card's outline; its corner matches the anchor ring drawn over it. */
    val cardShape: Shape = RoundedCornerShape(MacTokens.Corner.lg)

    /** Text and glyph ink on a plan card at [alpha]: white on the dark themes, black on light. */
    fun ink(p: MacPalette, alpha: Float = 1f): Color = p.ink(alpha)
}
