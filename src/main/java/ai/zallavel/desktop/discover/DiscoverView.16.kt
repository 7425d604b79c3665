package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

// This part of the file holds the helpers for the discover toolbar and header.
// It uses this member declared elsewhere in the file:
// @Composable
// private fun MenuEntry(label: String, isChecked: Boolean, onClick: () -> Unit)

private fun markHeading(semantics: SemanticsPropertyReceiver) = semantics.heading()

/**
 * A region change makes no onFilterChange call.
 */
private fun selectRegion(state: DiscoverState, region: DiscoverRegion) {
    state.selectedRegion = region
}

@Composable
internal fun selectedTypeSuffix(state: DiscoverState, colors: MacPalette) {
    // The suffix appears only when a specific type is chosen; the all type shows nothing.
    if (state.selectedMediaType != TMDbMediaType.all) {
        Text(
            text = "(${state.selectedMediaType.displayName})",
            style = MacType.callout,
            color = colors.secondaryText
        )
    }
}

// Closes the filter menu, applies the chosen type and notifies the caller.
private fun selectMediaType(
    state: DiscoverState,
    type: TMDbMediaType,
    onFilterChange: () -> Unit,
    filterOpen: MutableState<Boolean>
) {
    // The menu closes first, and the type is set before onFilterChange runs so the callback reads
    // the new selection.
    filterOpen.value = false
    state.selectedMediaType = type
    onFilterChange()
}

@Composable
internal fun ColumnScope.mediaTypeMenuItems(
    state: DiscoverState,
    onFilterChange: () -> Unit,
    filterOpen: MutableState<Boolean>
) {
    // One entry per enum constant in declaration order, with the current type checked.
    TMDbMediaType.entries.forEach { type ->
        MenuEntry(
            label = type.displayName,
            isChecked = state.selectedMediaType == type,
            onClick = { selectMediaType(state, type, onFilterChange, filterOpen) }
        )
    }
}

/**
 * Unlike the media type, a view mode change makes no callback; the menu just closes and the mode
 * switches.
 */
private fun selectViewMode(state: DiscoverState, mode: DiscoverViewMode, viewOpen: MutableState<Boolean>) {
    viewOpen.value = false
    state.viewMode = mode
}

@Composable
internal fun ColumnScope.viewModeMenuItems(state: DiscoverState, viewOpen: MutableState<Boolean>) {
    DiscoverViewMode.entries.forEach { mode ->
        MenuEntry(
            label = mode.rawValue,
            isChecked = state.viewMode == mode,
            onClick = { selectViewMode(state, mode, viewOpen) }
        )
    }
}

/**
 * Incoming content scales and fades in while the outgoing content scales and fades out at the same
 * time. All four share one spring so they stay in step, and a damping ratio below 1 lets the scale
 * overshoot slightly.
 */
internal fun viewModeTransform(scope: AnimatedContentTransitionScope<*>): ContentTransform =
    (scaleIn(animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f)) +
            fadeIn(animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f))) togetherWith
            (scaleOut(spring(dampingRatio = 0.7f, stiffness = 438.6f)) +
                fadeOut(spring(dampingRatio = 0.7f, stiffness = 438.6f)))
