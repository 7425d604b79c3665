package ai.zallavel.desktop.settings

import ai.zallavel.desktop.shell.SettingsCategory
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Ambient tour controller for the Settings tree; null outside a tour scope. */
val LocalSettingsTour = staticCompositionLocalOf<SettingsTourController?> { null }

/** Opt a composable into tour anchor measurement (no-op outside tour scope). */
@Composable
fun Modifier.tourTarget(target: SettingsTourTarget): Modifier {
    // Outside a tour the modifier is returned unchanged, so nothing is measured or registered.
    val tour = LocalSettingsTour.current ?: return this
    // Drop the anchor when the target leaves the composition so a step can't
    // point at a stale rect.
    DisposableEffect(target) {
        onDispose { tour.anchors.remove(target) }
    }
    // Root coordinates put every anchor in one space, so target and viewport tops can be
    // subtracted; unclipped, so a target scrolled out of view keeps its real place.
    return onGloballyPositioned { coords ->
        tour.anchors[target] = Rect(coords.positionInRoot(), coords.size.toSize())
    }
}

/**
 * Scroll the pane so the first anchored entry of [SettingsTourStep.scrollTargets]
 * sits at the top of the detail viewport, then settle. No-op unless the current
 * step targets this [category] and has scroll targets.
 */
internal suspend fun SettingsTourController.scrollPaneToStep(
    category: SettingsCategory,
    scroll: ScrollState,
    reduceMotion: Boolean,
) {
    val current = step ?: return
    if (current.category != category || current.scrollTargets.isEmpty()) return
    // Give the detail tree time to settle before reading its anchors.
    delay(200L)
    val viewport = anchors[SettingsTourTarget.DetailViewport]
    // Targets with no recorded anchor are skipped; the first measured one wins.
    val target = current.scrollTargets.firstNotNullOfOrNull { anchors[it] }
    // Without both rects there is nothing to scroll to, but the step still settles.
    if (viewport == null || target == null) {
        settle(current)
        return
    }
    // E.g. value 300, target top 820, viewport top 100 gives 1020, then clamped to 0..maxValue.
    val to = (scroll.value + (target.top - viewport.top)).roundToInt().coerceIn(0, scroll.maxValue)
    if (reduceMotion) {
        scroll.scrollTo(to)
        settle(current)
    } else {
        scroll.animateScrollTo(to, tween(durationMillis = 400, easing = FastOutSlowInEasing))
        settle(current)
    }
}

private const val CRUMB = " \u203a"
