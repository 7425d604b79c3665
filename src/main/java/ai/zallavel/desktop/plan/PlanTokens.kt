package ai.zallavel.desktop.plan

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed sizes of the plan panel that the shared [ai.zallavel.desktop.theme.MacTokens] scale has no step for. */
object PlanTokens {
    val d24: Dp = 24.dp // Feature-bullet glyph slot.
    val d28: Dp = 28.dp // Celebration benefit glyph slot.
    val d72: Dp = 72.dp // Celebration check ring.
    val d100: Dp = 100.dp // Celebration glow behind the ring.
    val d140: Dp = 140.dp // Minimum width of a plan action button.
    val D200: Dp = 200.dp // Billing period picker width.
    val borderHeavy: Dp = 4.dp // Stroke of the celebration check ring.
    val scrollContentTopPadding: Dp = 24.dp // Space above the inline celebration.
}
