package ai.zallavel.desktop.plan

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * The ring draws once.
 *
 * It waits 200ms, then draws the stroke over 600ms on a standard ease.
 */
private suspend fun animateTrim(trim: Animatable<Float, AnimationVector1D>) {
    delay(200)
    // The tween's own delay is 0 because the wait above already covers it, so the ring is full
    // 800ms after the call.
    trim.animateTo(1f, tween(600, 0, FastOutSlowInEasing))
}
