package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.Mac
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp

/** Spoke count; the turn passes one spoke per step, a full turn every period. */
private const val SPOKES = 12
private const val PERIOD_MS = 1_000

/** Stroke width as a fraction of the spinner's size, and a spoke's inner end as a fraction of the outer radius. */
private const val SPOKE_WIDTH = 0.09f
private const val INNER_RADIUS = 0.45f

/** The dimmest spoke's share of the tint's opacity. */
private const val FLOOR = 0.2f

/**
 * A spoked progress spinner drawn on a canvas.
 *
 * One spoke is brightest and the spokes behind it fade towards [FLOOR]; the brightest spoke
 * steps round the circle once per period.
 */
@Composable
fun OnboardingSpinner(size: Dp, modifier: Modifier = Modifier, tint: Color = Mac.colors.secondaryText) {
  // Runs linearly from 0 to SPOKES each period, then restarts at 0; only the whole part is used,
  // so the spokes step rather than glide.
  val turn by rememberInfiniteTransition(label = "spinner").animateFloat(
    initialValue = 0f,
    targetValue = SPOKES.toFloat(),
    animationSpec = infiniteRepeatable(tween(PERIOD_MS, easing = LinearEasing), RepeatMode.Restart),
    label = "spinner turn",
  )

  Canvas(modifier.size(size)) {
    // The modulo maps a value of exactly SPOKES, reached at a period's end, back to spoke 0.
    val lead = turn.toInt() % SPOKES
    val width = this.size.minDimension * SPOKE_WIDTH
    // Half the stroke comes off so the round cap stays inside the canvas.
    val outer = this.size.minDimension / 2f - width / 2f
    val inner = outer * INNER_RADIUS
    repeat(SPOKES) { spoke ->
      val age = (lead - spoke + SPOKES) % SPOKES
      // Age 0 gives 1, age 11 gives 1 - 0.8 * 11 / 11 = 0.2.
      val alpha = 1f - (1f - FLOOR) * age / (SPOKES - 1)
      rotate(degrees = spoke * 360f / SPOKES, pivot = center) {
        drawLine(
          color = tint.copy(alpha = tint.alpha * alpha),
          start = Offset(center.x, center.y - inner),
          end = Offset(center.x, center.y - outer),
          strokeWidth = width,
          cap = StrokeCap.Round,
        )
      }
    }
  }
}
