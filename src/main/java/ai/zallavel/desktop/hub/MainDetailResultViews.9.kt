package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.theme.HubTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.runtime.Composable

// With nothing selected, selects every ready item first, then applies the selection.
suspend fun renameSelectedOrReady(coordinator: RenamerCoordinator) {
  // A non-empty selection is kept as is, ready or not.
  if (coordinator.selectedIndices.value.isEmpty()) {
    // withIndex comes before filter so each index points into the full beforeAfter list, not the
    // filtered one. If nothing is ready, the selection stays empty.
    coordinator.selectedIndices.value = coordinator.beforeAfter.value
      .withIndex()
      .filter { it.value.state == ProcessingState.ready }
      .map { it.index }
      .toSet()
  }
  coordinator.applySelected()
}

/**
 * Animated bar slot. Collapses entirely when not visible so it takes no layout space.
 * Fades and expands horizontally on show, fades and shrinks on hide.
 */
@Composable
private fun BarSlot(visible: Boolean, content: @Composable () -> Unit) {
  // Fade and resize share one motion spec so they finish together.
  AnimatedVisibility(
    visible = visible,
    enter = fadeIn(HubTokens.Motion.expand()) + expandHorizontally(HubTokens.Motion.expand()),
    exit = fadeOut(HubTokens.Motion.expand()) + shrinkHorizontally(HubTokens.Motion.expand()),
  ) { content() }
}
