package ai.zallavel.desktop.plan

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

/**
 * The check springs to full scale with the given spec.
 */
private suspend fun settleScale(
    scale: Animatable<Float, AnimationVector1D>,
    settle: SpringSpec<Float>,
) {
    // Suspends until the spring settles, and a later animateTo on scale cancels it.
    scale.animateTo(1f, settle)
}
