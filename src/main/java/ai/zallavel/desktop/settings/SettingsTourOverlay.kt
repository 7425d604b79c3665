package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.heading
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.round
import kotlin.math.max
import kotlin.math.min
import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection

private const val BULLET = "\u2022"

fun SettingsTourController.handleKey(event: KeyEvent): Boolean {
    // Keys pass through unhandled while no tour is running, and only KeyDown counts, so a single
    // press never fires twice on its KeyUp.
    if (!isActive || event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.Escape -> {
            dismiss(); true
        }
        // Enter, keypad Enter and Right arrow all advance the tour through primary(); Left arrow
        // steps back and Escape dismisses.
        Key.Enter, Key.NumPadEnter, Key.DirectionRight -> {
            primary(); true
        }
        Key.DirectionLeft -> {
            back(); true
        }
        else -> false
    }
}
@Composable
fun SettingsTourOverlay(
    tour:     SettingsTourController,
    modifier: Modifier = Modifier,
) {
    // TopStart alignment puts the origin at the window's top-left, which the card's absoluteOffset
    // below relies on.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The tour layer exists only while a step is selected; the toast below shows independently
        // of it.
        tour.step?.let { TourLayer(tour, it) }

        // The last shown message stays available so the toast can fade out after it is cleared.
        var lastToast by remember { mutableStateOf<String?>(null) }
        tour.toast?.let { if (lastToast != it) lastToast = it }

        AnimatedVisibility(
            visible  = tour.toast != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = MacTokens.Spacing.xxxl),
            enter    = fadeIn(tween(250)),
            exit     = fadeOut(tween(150)),
        ) { lastToast?.let { TourToast(it) } }
    }
}
@Composable
private fun TourLayer(controller: SettingsTourController, selected: SettingsTourStep) {
    val colors = Mac.colors
    val density = LocalDensity.current

    // Content follows `settled`, not `step`, so it never changes mid-fade.
    // Opacity follows "is the selected step the settled one": it fades out
    // while the tour moves to the new target and fades back in once the
    // content has settled. Entrance takes 250ms, exit 150ms.
    val shown = controller.settled ?: selected
    // False while the tour is moving to a new step, which fades content out before `settled`
    // catches up.
    val inPhase = controller.settled == selected
    val opacity = animateFloatAsState(
        targetValue = if (inPhase) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (inPhase) 250 else 150,
            easing = if (inPhase) LinearOutSlowInEasing else FastOutLinearInEasing,
        ),
        label = "tourFade",
    )

    BoxWithConstraints(Modifier.fillMaxSize()) {
        TourLayerContent(controller, shown, density, opacity, inPhase)
    }
}

// Four-rectangle scrim leaving the hole uncovered. Every rectangle
// swallows clicks; with no hole the whole area is blocked.
@Composable
private fun ScrimBlocker(
    hole: Rect?,
    bounds: Size,
) {
    val density = LocalDensity.current
    // No indication, so swallowed clicks show no ripple.
    val interaction = remember { MutableInteractionSource() }
    val rootClick = Modifier.clickable(
        interactionSource = interaction,
        indication = null,
        onClick = {}, // Swallow the click so it doesn't reach
        // whatever sits underneath the overlay.
    )
    if (hole == null) {
        Box(modifier = Modifier.fillMaxSize().then(rootClick))
        return
    }
    // Clamping keeps the top and bottom bands inside bounds when the hole runs past an edge.
    val top = hole.top.coerceAtLeast(0f)
    val bw = bounds.width.toFloat()
    val bh = bounds.height.toFloat()
    val bottom = hole.bottom.coerceAtMost(bh)

    // Top region: full width, from y=0 to top.
    with(density) {
        // The offset lambda takes whole pixels while size takes Dp, hence toInt and toDp.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, 0) }
                .size(width = bw.toDp(), height = top.toDp())
                .then(rootClick),
        )
    }
    // Bottom region: full width, from bottom to bh.
    with(density) {
        Box(
            modifier = Modifier
                .offset { IntOffset(0, bottom.toInt()) }
                .size(
                    width = bw.toDp(),
                    height = (bh - bottom).coerceAtLeast(0f).toDp(),
                )
                .then(rootClick),
        )
    }
    // Left region: from top to bottom, from x=0 to the hole's left edge.
    with(density) {
        // Side bands span only top to bottom, so the top and bottom bands own the corners and
        // nothing is covered twice.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, top.toInt()) }
                .size(
                    width = hole.left.coerceAtLeast(0f).toDp(),
                    height = (bottom - top).toDp(),
                )
                .then(rootClick),
        )
    }
    // Right region: from top to bottom, from the hole's right edge to bw.
    with(density) {
        // Example: bounds 1000x800 and hole (100,200)-(300,400) give a 1000x200 top band, a
        // 1000x400 bottom band at y=400, and 100x200 left and 700x200 right bands at y=200.
        Box(
            modifier = Modifier
                .offset { IntOffset(hole.right.toInt(), top.toInt()) }
                .size(
                    width = (bw - hole.right).coerceAtLeast(0f).toDp(),
                    height = (bottom - top).toDp(),
                )
                .then(rootClick),
        )
    }
}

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
                .semantics(mergeDescendants = false, properties = tooltipSemantics(copy, plan, step)),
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
                HelpTooltip(
                    "Close tour",
                    content = { tooltipCloseButton(tour, colors) },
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
                            .semantics(properties = tourProgressDescription(index, total)),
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
                                .semantics(mergeDescendants = false, properties = closeTourSemantics(tour)),
                    )
                }
                // This weight pushes Back and the primary button to the right edge, even when
                // there is no dismiss link.
                Spacer(Modifier.weight(1f))
                // Declared before the primary button so the primary action lands rightmost.
                if (plan.offersBack(step)) {
                    // Back is shown only on steps the plan allows, so the primary button keeps its
                    // rightmost place.
                    SolidButton("Back", tour::back, Modifier.semantics(mergeDescendants = false, properties = backStepSemantics(tour)), size = SolidButtonSize.Compact)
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
                    GenericShape(tooltipShape(up))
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
                            tooltipArrowOffset(density, placement, up)(this)
                        }
                        .size(MacTokens.Tour.arrowWidth, MacTokens.Tour.arrowHeight)
                        .clip(arrowShape)
                        .background(surface),
            )
        }
    }
}

/**
 * The heading semantics let screen readers jump between tour titles.
 */
@Composable
private fun TourTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = MacType.title2Bold,
        color = Mac.colors.ink(),
        modifier = modifier.semantics { heading() },
    )
}

// Renders one tour block: a paragraph, a dimmer hint, or a bulleted list.
@Composable
private fun TourBlockView(block: TourBlock) {
    val mac = Mac.colors
    // Paragraphs and bullets share this tone, while hints use the dimmer 0.6 value.
    val ink = mac.ink(0.85f)
    when (block) {
        is TourBlock.Paragraph ->
            Text(markdown(block.text), style = MacType.body, color = ink)
        is TourBlock.Hint ->
            Text(markdown(block.text), style = MacType.caption, color = mac.ink(0.6f))
        is TourBlock.Bullets ->
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                block.items.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.Top) {
                        // The bullet is a separate Text, so wrapped lines of an item stay aligned
                        // under the item text rather than the bullet, and top alignment keeps the
                        // bullet on the first line.
                        Text("•", style = MacType.body, color = ink)
                        Text(markdown(item), style = MacType.body, color = ink)
                    }
                }
            }
    }
}

@Composable
private fun ProgressBar(fraction: Float, modifier: Modifier) {
    val colors = Mac.colors
    // The fill width is maxWidth times the fraction, so 0.25 on a 200dp track fills 50dp. Values
    // outside 0..1 are clamped, so the fill never exceeds the track or goes negative.
    BoxWithConstraints(
        modifier
            .height(MacTokens.Tour.progressHeight)
            .clip(CircleShape)
            .background(colors.ink(0.15f))
    ) {
        // Filled part of the track, sized from the available width, in the accent so it stands
        // out from the tooltip's brand-blue surface.
        progressBarContent(fraction, colors)
    }
}

@Composable
private fun TourToast(message: String) {
    val colors = Mac.colors
    // macShadow comes before clip, so the clip does not cut the shadow off.
    Text(
        text = message,
        style = MacType.callout,
        color = colors.ink(),
        modifier = Modifier
            .macShadow(
                colors.shadow,
                MacTokens.Shadow.radiusLarge,
                MacTokens.Shadow.yLarge,
                CircleShape
            )
            .clip(CircleShape)
            .background(colors.brandBlue)
            .border(
                MacTokens.Border.base,
                MacColors.accentInk.copy(alpha = 0.4f),
                CircleShape
            )
            .padding(horizontal = MacTokens.Spacing.mdPlus, vertical = MacTokens.Spacing.smPlus),
    )
}

/** Renders **bold** markers as bold text. */
internal fun markdown(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting on the marker puts text between markers at odd indices: "a **b** c" gives ["a ",
    // "b", " c"], so only "b" is bold. The markers themselves are dropped. An unpaired marker
    // bolds everything after it, and empty input appends nothing.
    text.split("**").forEachIndexed { index, part ->
        if (index % 2 == 1) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
        } else {
            append(part)
        }
    }
}

// This part of the settings tour overlay lays out the dimmed scrim with its cut-out
// around the highlighted target, and places the tooltip beside that target.
@Composable
private fun BoxWithConstraintsScope.TourLayerContent(
    tour: SettingsTourController,
    shown: SettingsTourStep,
    density: Density,
    fade: State<Float>,
    visible: Boolean,
) {
    val bounds = Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
    val present = tour.anchors.keys
    val spotlit = shown.spotlit(present)
    // A spotlight made only of cards is outlined with the card's own corner and no side padding.
    val outlinesCard = spotlit.isNotEmpty() && spotlit.all { it.isCard }
    val radius = with(density) { (if (outlinesCard) MacTokens.Corner.lg else MacTokens.Corner.md).toPx() }
    val hole =
        remember(spotlit, tour.anchors.toMap(), outlinesCard) {
            // Union of all spotlit anchors, clipped to the detail viewport.
            var union: Rect? = null
            for (target in spotlit) {
                // Anchors not yet measured are skipped; if none are present the union stays null
                // and no hole is cut.
                val r = tour.anchors[target] ?: continue
                union =
                    union?.let {
                        Rect(min(it.left, r.left), min(it.top, r.top), max(it.right, r.right), max(it.bottom, r.bottom))
                    } ?: r
            }
            val viewport = tour.anchors[SettingsTourTarget.DetailViewport]
            if (union != null && viewport != null) {
                // A union lying wholly outside the viewport yields a zero or negative height here,
                // which the threshold below discards.
                union = union.intersect(viewport)
            }
            val pad = if (outlinesCard) 0f else with(density) { MacTokens.Spacing.md.toPx() }
            // Hole is dropped when the visible part is too thin to point at.
            union
                ?.takeIf { it.height > with(density) { MacTokens.Spacing.base.toPx() } }
                ?.let { Rect(it.left - pad, it.top, it.right + pad, it.bottom) }
        }
    val scrim = MacColors.black.copy(alpha = 0.8f)
    val outline = MacColors.accentInk

    // The offscreen layer lets the Clear blend below erase only this scrim, leaving the settings
    // content visible through the hole.
    Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        drawRect(scrim.copy(alpha = scrim.alpha * fade.value))
        if (hole != null) {
            val corner = CornerRadius(radius)
            // The colour is ignored; Clear erases whatever lies under the rounded rect.
            drawRoundRect(Color.Black, hole.topLeft, hole.size, corner, blendMode = BlendMode.Clear)
            drawRoundRect(
                outline.copy(alpha = fade.value),
                hole.topLeft,
                hole.size,
                corner,
                style = Stroke(with(density) { 2.dp.toPx() }),
            )
        }
    }
    ScrimBlocker(hole, bounds)

    // Zero until the first measure, so the first placement uses an empty tooltip size.
    var tipSize by remember { mutableStateOf(IntSize.Zero) }
    val tip = Offset(tipSize.width.toFloat(), tipSize.height.toFloat())
    val placement =
        with(density) {
            if (hole != null) TourPlacement.around(hole, tip, bounds, this) else TourPlacement.centered(tip, bounds, this)
        }

    Box(
        Modifier
            .offset { placement.origin.round() }
            .onSizeChanged { tipSize = it }
            .graphicsLayer {
                alpha = fade.value
                // Grow out of the tooltip's bottom edge once its size is known.
                if (tipSize != IntSize.Zero) transformOrigin = TransformOrigin(0.5f, 1f)
                // The scale runs from 0.92 when hidden to 1.0 when fully shown; at fade 0.5 it is
                // 0.96.
                scaleX = 0.92f + 0.08f * fade.value
                scaleY = 0.92f + 0.08f * fade.value
            }.pointerInput(visible) {
                // While fading out, the tooltip's controls take no presses.
                if (!visible) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass consumes events before the tooltip's children see
                            // them; this loop ends when the visible key changes and the block
                            // restarts.
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
            },
    ) {
        Tooltip(tour, shown, placement)
    }
}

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
@Composable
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
