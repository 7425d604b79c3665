package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics

/**
 * Renders the tour card for one step: the header, body blocks, progress, footer buttons and an
 * optional arrow toward the step's target.
 */
@Composable
private fun Tooltip(
    tour: SettingsTourController,
    step: SettingsTourStep,
    placement: TourPlacement,
) {
    val colors = Mac.colors
    val plan = tour.plan
    // The copy is rebuilt on every recomposition, so it follows the automatic-mode flag and
    // whether a QuickSetup anchor is currently registered.
    val copy = step.copy(tour.isAutomaticNow, SettingsTourTarget.QuickSetup in tour.anchors.keys, plan)
    val shape = RoundedCornerShape(MacTokens.Corner.mdPlus)
    val surface = colors.brandBlue

    val focus = remember { FocusRequester() }
    // Runs again on every step change, so keyboard focus moves to each new card. requestFocus can
    // throw if the requester is not yet attached; that failure is swallowed and focus simply stays
    // where it was.
    LaunchedEffect(step) { runCatching { focus.requestFocus() } }

    Box(
        modifier =
            Modifier
                .width(if (step.isSpotlight) MacTokens.Tour.tooltipWidth else MacTokens.Tour.welcomeWidth)
                .focusRequester(focus)
                .focusable()
                .semantics(mergeDescendants = false) { tooltipSemantics(copy, plan, step, this) },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
                    .clip(shape)
                    .background(surface)
                    .border(MacTokens.Border.base, MacColors.accentInk.copy(alpha = 0.4f), shape)
                    .padding(MacTokens.Spacing.base),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Header row: the crumb, or the title when the step has no crumb, beside the close button.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (step.crumb.isEmpty()) {
                    TourTitle(copy.title, modifier = Modifier.weight(1f))
                } else {
                    Text(
                        step.crumb,
                        style = MacType.caption,
                        color = colors.secondaryText,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.width(MacTokens.Spacing.sm))
                HubTooltip(
                    label = "Close tour",
                    content = { tooltipCloseContent(tour, colors) },
                )
            }
            // When a crumb takes the header slot, the title drops below it, so the title is shown
            // exactly once either way.
            if (step.crumb.isNotEmpty()) TourTitle(copy.title)

            copy.blocks.forEach { block ->
                TourBlockView(block)
            }

            // Progress under the body: the fill bar plus its caption, as one compact unit.
            plan.progress(step)?.let { (index, total) ->
                Row(
                    modifier =
                        Modifier
                            .padding(top = MacTokens.Spacing.xs)
                            .semantics { tooltipStepSemantics(index, total, this) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                ) {
                    // The index is shown as is in the caption, so it reads as one-based. For step
                    // 3 of 4 the fill is 0.75, and the last step fills the bar completely.
                    ProgressBar(fraction = index.toFloat() / total, modifier = Modifier.weight(1f))
                    Text(
                        "Step $index of $total",
                        style = MacType.caption,
                        color = colors.ink(0.6f),
                    )
                }
            }

            // Footer: the optional dismiss link, then the back and primary buttons.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                // The dismiss link appears only when the plan supplies a label for this step. With
                // a null indication it shows no press highlight.
                plan.dismissLabel(step)?.let { label ->
                    val interaction = remember { MutableInteractionSource() }
                    Text(
                        label,
                        style = MacType.callout,
                        color = colors.ink(0.6f),
                        modifier =
                            Modifier
                                .clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    role = Role.Button,
                                    onClick = tour::dismiss,
                                )
                                .semantics(mergeDescendants = false) { tooltipDismissSemantics(tour, this) },
                    )
                }
                // This weight pushes Back and the primary button to the right edge, even when
                // there is no dismiss link.
                Spacer(Modifier.weight(1f))
                // Declared before the primary button so the primary action lands rightmost.
                if (plan.offersBack(step)) {
                    // Back is shown only on steps the plan allows, so the primary button keeps its
                    // rightmost place.
                    SolidButton("Back", tour::back, Modifier.semantics(mergeDescendants = false) { tooltipBackSemantics(tour, this) }, size = SolidButtonSize.Compact)
                }
                SolidButton(
                    plan.primaryLabel(step),
                    tour::primary,
                    kind = SolidButtonKind.Prominent,
                    size = SolidButtonSize.Compact,
                )
            }
        }

        // The pointing arrow: a small triangle on the tooltip's top or bottom edge.
        if (placement.arrow != TourPlacement.Arrow.None) {
            // Up puts the triangle on the top edge. Any other non-None value puts it on the bottom
            // edge.
            val up = placement.arrow == TourPlacement.Arrow.Up
            val density = LocalDensity.current
            val arrowShape =
                remember(up) {
                    // The outline is rebuilt only when the arrow flips between edges.
                    GenericShape { size, direction -> tooltipArrowOutline(up, this, size, direction) }
                }
            // This is declared after the card, so it draws on top of it. Sharing the card's
            // surface color makes the arrow read as part of the card.
            Box(
                modifier =
                    Modifier
                        .align(if (up) Alignment.TopStart else Alignment.BottomStart)
                        .offset {
                            // The offset is computed at placement time, so arrow moves do not
                            // recompose.
                            tooltipArrowOffset(density, placement, up, target = this)
                        }
                        .size(MacTokens.Tour.arrowWidth, MacTokens.Tour.arrowHeight)
                        .clip(arrowShape)
                        .background(surface),
            )
        }
    }
}
