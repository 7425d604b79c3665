package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/** The scrim panel above the hole starts at the origin. */
private fun scrimTopOffset(): Density.() -> IntOffset = { IntOffset.Zero }

/** The scrim panel below the hole starts at its bottom edge. */
private fun scrimBottomOffset(bottom: Float): Density.() -> IntOffset = { IntOffset(0, bottom.roundToInt()) }

/** The scrim panel left of the hole starts at its top edge. */
private fun scrimLeftOffset(top: Float): Density.() -> IntOffset = { IntOffset(0, top.roundToInt()) }

/** The scrim panel right of the hole starts at its top-right corner. */
private fun scrimRightOffset(hole: Rect, top: Float): Density.() -> IntOffset =
    { IntOffset(hole.right.roundToInt(), top.roundToInt()) }

/** The tooltip card is described by its title and announced as a pane with the step it shows. */
private fun tooltipSemantics(
    copy: TourCopy,
    plan: SettingsTourPlan,
    step: SettingsTourStep,
): SemanticsPropertyReceiver.() -> Unit =
    {
        contentDescription = copy.title
        paneTitle = plan.progress(step)?.let { (number, total) -> "Settings tour, step $number of $total" }
            ?: "Settings tour"
    }

/** The card's close button, which dismisses the tour. */
@Composable
private fun tooltipCloseButton(tour: SettingsTourController, colors: MacPalette) {
    // Keyed on tour, the dismiss callback stays the same instance across recompositions and is
    // only recreated when the controller changes.
    OrgoGlassCloseButton(
        "Close tour",
        remember(tour) { tour::dismiss },
        true,
        colors.ink(0.60f),
    )
}

private fun tourProgressDescription(step: Int, total: Int): SemanticsPropertyReceiver.() -> Unit =
    { contentDescription = "Tour progress, step $step of $total" }

/**
 * The label tells screen reader users how to reopen the tour after closing it.
 */
private fun closeTourSemantics(tour: SettingsTourController): SemanticsPropertyReceiver.() -> Unit =
    {
        onClick(label = "Closes the tour. Take the Tour Again, in Troubleshooting, opens it again.") {
            tour.dismiss()
            // Returning true reports the accessibility click as handled.
            true
        }
    }

private fun backStepSemantics(tour: SettingsTourController): SemanticsPropertyReceiver.() -> Unit =
    {
        onClick(label = "Goes to the previous step") {
            tour.back()
            // Returning true reports the accessibility click as handled.
            true
        }
    }

/** A triangle pointing up when [up] is set, pointing down otherwise. */
private fun tooltipShape(up: Boolean): Path.(Size, LayoutDirection) -> Unit =
    { size, _ ->
        if (up) {
            // Base along the bottom edge, tip at the top centre. For a 16 by 8 size the tip is at
            // (8, 0).
            moveTo(0f, size.height)
            lineTo(size.width / 2, 0f)
            lineTo(size.width, size.height)
        } else {
            // Base along the top edge, tip at the bottom centre. For a 16 by 8 size the tip is at
            // (8, 8).
            moveTo(0f, 0f)
            lineTo(size.width / 2, size.height)
            lineTo(size.width, 0f)
        }
        close()
    }

/** Places the arrow around [TourPlacement.arrowX], shifted by the arrow height above or below the card. */
private fun tooltipArrowOffset(density: Density, placement: TourPlacement, up: Boolean): Density.() -> IntOffset =
    {
        val half = with(density) { MacTokens.Tour.arrowHeight.roundToPx() }
        IntOffset((placement.arrowX - half).roundToInt(), if (up) -half else half)
    }

/**
 * Marking the title as a heading lets screen readers jump straight to it.
 */
private val TourTitleSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

/** The progress bar's fill: a rounded bar of [fraction] the track's width, in the accent. */
private fun BoxWithConstraintsScope.progressBarContent(fraction: Float, colors: MacPalette) {
        // Clamping keeps the fill inside the track, so a fraction below 0 or above 1 draws an
        // empty or full bar. For example, 0.4 on a 200dp track fills 80dp.
        Box(
            Modifier
                .width(maxWidth * fraction.coerceIn(0f, 1f))
                .height(MacTokens.Tour.progressHeight)
                .clip(CircleShape)
                .background(colors.accentFill),
        )
    }
