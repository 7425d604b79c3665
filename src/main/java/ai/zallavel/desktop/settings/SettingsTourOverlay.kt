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

        AnimatedVisibility(
            visible  = tour.toast != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = MacTokens.Spacing.xxxl),
            enter    = fadeIn(tween(250)),
            exit     = fadeOut(tween(150)),
        ) { tour.toast?.let { ToastView(it) } }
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
    val opacity by animateFloatAsState(
        targetValue = if (inPhase) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (inPhase) 250 else 150,
            easing = if (inPhase) LinearOutSlowInEasing else FastOutLinearInEasing,
        ),
        label = "tourFade",
    )

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val colors = Mac.colors
        val context = maskFocusContext(
            focus = controller.maskFocus,
            stepTitle = shown.title,
            stepId = shown.id,
            presentation = shown.presentation,
        )

        val containerWidthPx  = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        val cardWidthPx       = with(density) { TOUR_CARD_WIDTH.toPx() }
        val cardGapPx         = with(density) { CARD_GAP.toPx() }
        val cutoutHalfPx      = with(density) { (MAC_CUTOUT_SIZE / 2).toPx() }

        // Measured size of the card; reset whenever the shown step changes.
        var cardSize by remember { mutableStateOf(IntSize.Zero) }
        // Clearing the size makes the new step's card be measured again, because the size callback
        // below only writes while the width is zero.
        LaunchedEffect(shown) { cardSize = IntSize.Zero }

        val placement: MaskFocusPlacement = when (context.focus) {
            is MaskFocus.Spot -> {
                // The card counts as placed only once both dimensions are measured. Until then the
                // policy gets a height of 0.
                val placedCard = cardSize.width.toFloat() > 0 && cardSize.height.toFloat() > 0
                SettingsTourTooltipPlacementPolicy
                    .placement(
                        focus = context.focus,
                        containerWidthPx = containerWidthPx, containerHeightPx = containerHeightPx,
                        cardWidthPx = cardWidthPx, cardGapPx = cardGapPx, cutoutHalfPx = cutoutHalfPx,
                        margin = TOUR_SCREEN_MARGIN_PX,
                        verticalGapPx = TOUR_TOOLTIP_VERTICAL_GAP_PX,
                        cardHeightPx = if (placedCard) cardSize.height.toFloat() else 0f,
                        placedCard = placedCard,
                    )
                    .let {
                        // The policy's rectangle is converted from px to dp. Only x, y and width
                        // are carried over; the card's height comes from layout.
                        MaskFocusPlacement(
                            card = TourRect(
                                x = with(density) { it.cardRect.x.toDp() },
                                y = with(density) { it.cardRect.y.toDp() },
                                width = with(density) { it.cardRect.width.toDp() },
                            ),
                            usesMacTooltipPlacement = true,
                        )
                    }
            }
            is MaskFocus.CutoutRing -> SettingsTourTooltipPlacementPolicy.placement(
                focus = context.focus,
                containerWidthPx = containerWidthPx, containerHeightPx = containerHeightPx,
                cardWidthPx = cardWidthPx, cardGapPx = cardGapPx, cutoutHalfPx = cutoutHalfPx,
                margin = TOUR_SCREEN_MARGIN_PX,
                verticalGapPx = TOUR_TOOLTIP_VERTICAL_GAP_PX,
                cardHeightPx = if (cardSize.height.toFloat() > 0) cardSize.height.toFloat() else cutoutHalfPx + cardGapPx,
                placedCard = false,
            )
            MaskFocus.Hidden -> SettingsTourTooltipPlacementPolicy.placement(
                focus = context.focus,
                containerWidthPx = containerWidthPx, containerHeightPx = containerHeightPx,
                cardWidthPx = cardWidthPx, cardGapPx = cardGapPx, cutoutHalfPx = cutoutHalfPx,
                margin = TOUR_SCREEN_MARGIN_PX, verticalGapPx = TOUR_TOOLTIP_VERTICAL_GAP_PX,
                cardHeightPx = 0f,
                placedCard = false,
            )
        }

        // The scrim is multiplied by the fade opacity, so it dims and returns together with the
        // card. The "tools" step uses a darker scrim.
        BackdropCutoutHintLayer(
            focus = context.focus,
            geometry = placement,
            scrimAlpha = (if (shown.id == "tools") 0.86f else 0.74f) * opacity,
        )

        // Mac placement stores the card position in dp, so it is converted back to px here.
        val cardXPx = if (placement.usesMacTooltipPlacement) {
            with(density) { placement.card.x.value.dp.toPx() }
        } else {
            val targetCenter = if (placement.targetRect != null) with(density) { placement.targetRect.x.toPx() + placement.targetRect.width.toPx() / 2f } else containerWidthPx / 2f
            // The target centre is clamped to within one margin of the window centre, so the card
            // stays roughly centred. Example: width 1000, margin 20, card 360, target centre 950
            // gives a stage of 960, a clamped centre of 520 and x = 340. maxX never drops below
            // the margin, so a narrow window pins the card to the left margin.
            val stage = (containerWidthPx - TOUR_SCREEN_MARGIN_PX * 2f).coerceAtLeast(1f)
            val guardedTarget = targetCenter.coerceIn(stage / 2f, (containerWidthPx - stage / 2f).coerceAtLeast(stage / 2f))
            val maxX = (containerWidthPx - cardWidthPx - TOUR_SCREEN_MARGIN_PX).coerceAtLeast(TOUR_SCREEN_MARGIN_PX)
            (guardedTarget - cardWidthPx / 2f).coerceIn(TOUR_SCREEN_MARGIN_PX, maxX)
        }
        // Below the target when the card fits there or there is more room below,
        // otherwise above it; clamped to the window margins.
        val defaultTop = if (placement.usesMacTooltipPlacement) {
            with(density) { placement.card.y.value.dp.toPx() }
        } else if (cardSize.height > 0 && (placement.targetRect != null || controller.maskFocus is MaskFocus.CutoutRing)) with(density) { (placement.targetRect?.let { target ->
            val targetTop = target.y.toPx()
            val targetBottom = targetTop + target.height.toPx()
            val spaceBelow = containerHeightPx - targetBottom
            val spaceAbove = targetTop
            // Example: window 800 high, target spanning 560–600, card 250, gap 12. Below there are
            // 200 px, which is less than 262 and less than the 560 above, so top = 560 − 12 − 250
            // = 298. Without a target rectangle the top is 48dp. Before the card is measured it
            // sits at the margin.
            if (spaceBelow >= cardSize.height.toFloat() + TOUR_CARD_VERTICAL_GAP_PX || spaceBelow >= spaceAbove) targetBottom + TOUR_CARD_VERTICAL_GAP_PX else targetTop - TOUR_CARD_VERTICAL_GAP_PX - cardSize.height
        } ?: 48.dp.toPx()).coerceIn(TOUR_SCREEN_MARGIN_PX, (containerHeightPx - TOUR_SCREEN_MARGIN_PX - cardSize.height).coerceAtLeast(TOUR_SCREEN_MARGIN_PX)) } else TOUR_SCREEN_MARGIN_PX

        Box(Modifier.absoluteOffset { IntOffset(cardXPx.roundToInt(), defaultTop.roundToInt()) }) {
            GlassCard(
                paint = CardPaint.GLASS,
                padding = PaddingValues(18.dp),
                glassBlur = CARD_BLUR,
                fillOpacity = CARD_FILL,
                cornerRadius = CARD_RADIUS,
                onGloballyPositioned = { coords -> coords.size.let { if (cardSize.width == 0) cardSize = it } },
            ) {
                // The "hero" step replaces the title, body and bullets with fixed, centred
                // introduction content.
                if (shown.id == "hero") {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) { OrgoLogo(size = 20.dp); Text("Lumen", color = colors.ink, style = MacType.caption.copy(fontWeight = FontWeight.SemiBold)) }
                        LabeledBody("Lumen is the command center for Lumen Collective: Settings, Forge, Dispatch, Utlate/private work, and Dependa/public software release."); Text("Use the tab bar to move between products and this panel to change the options inside each one.", color = colors.inkSecondary, fontSize = MacTokens.Size.body.sp)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                        Text(shown.title, color = colors.ink, style = MacType.caption.copy(fontWeight = FontWeight.SemiBold))
                        LabeledBody(shown.body)
                        shown.bullets.forEach { TourBullet(it) }
                        if (controller.isBrandStep) Text("Wizard: Name -> Colors -> Style, then moodboard, brand, and selfied in a separate Brand workspace.", color = colors.accent, fontSize = MacTokens.Size.body.sp)
                    }
                }
            }
        }
    }
}
