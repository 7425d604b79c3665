package ai.zallavel.desktop.plan

import ai.zallavel.core.household.displayName
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Post-purchase celebration. A checkmark ring draws on, then the checkmark
 * springs in while the headline, subheadline and tier benefits fade in.
 *
 * [asSheet] drives the in-sheet copy (larger type, white-on-dark, a Done
 * button); the inline form uses the primary text ink and a Close button.
 */
@Composable
fun PlanCelebration(tier: Tier, onClose: () -> Unit, asSheet: Boolean = false) {
    val colors = Mac.colors
    val trim = remember(tier) { Animatable(0f) }
    val scale = remember(tier) { Animatable(0.6f) }
    val opacity = remember(tier) { Animatable(0f) }

    LaunchedEffect(tier) {
        // Keyed on tier, so a new tier restarts the sequence. The ring draw runs in its own
        // coroutine for 500 ms.
        launch { trim.animateTo(1f, tween(durationMillis = 500, easing = EaseOut)) }
        // Scale and opacity start 400 ms in, overlapping the last 100 ms of the ring draw.
        delay(400)
        // A damping ratio below 1 is underdamped, so the checkmark scale overshoots past 1 briefly
        // before settling.
        val spring = spring<Float>(dampingRatio = 0.7f, stiffness = 157.9f)
        launch { scale.animateTo(1f, spring) }
        // Awaited directly, so the effect finishes only when opacity settles. Scale runs beside
        // it.
        opacity.animateTo(1f, spring)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (asSheet) {
                    Modifier
                } else {
                    Modifier.padding(top = PlanTokens.scrollContentTopPadding)
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The sheet uses a top spacer, while the inline form takes top padding on the column.
        if (asSheet) Spacer(Modifier.height(MacTokens.Spacing.xxl))

        // Reading the .value fields here recomposes this column on every animation frame.
        CelebrationCheckmark(trim = trim.value, scale = scale.value, opacity = opacity.value)

        Spacer(Modifier.height(if (asSheet) MacTokens.Spacing.lg else MacTokens.Spacing.xl))

        Text(
            text = "Welcome to the ${tier.displayName}",
            style = if (asSheet) PlanType.largeTitleBold else PlanType.title2Bold,
            color = ink(asSheet, colors),
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .alpha(opacity.value)
                    .semantics { heading() },
        )

        Spacer(Modifier.height(MacTokens.Spacing.sm))

        Text(
            text = tier.celebrationSubheadline,
            style = if (asSheet) PlanType.cardTitle else PlanType.subheadlineCelebration,
            color = ink(asSheet, colors, if (asSheet) 0.85f else 0.6f),
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .alpha(opacity.value)
                    .padding(horizontal = if (asSheet) MacTokens.Spacing.xxl else MacTokens.Spacing.xl),
        )

        Spacer(Modifier.height(MacTokens.Spacing.xlPlus))

        val benefits = tier.celebrationBenefits
        // With no benefits, the list and its trailing spacer are both skipped, so the button
        // follows the spacer above.
        if (benefits.isNotEmpty()) {
            Column(
                modifier =
                    Modifier
                        .alpha(opacity.value)
                        .padding(horizontal = if (asSheet) MacTokens.Spacing.xlPlus else MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                horizontalAlignment = Alignment.Start,
            ) {
                for (benefit in benefits) {
                    Row(
                        modifier = Modifier.padding(vertical = MacTokens.Spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed-width slot keeps the labels aligned whatever each glyph's width.
                        Box(
                            modifier = Modifier.width(PlanTokens.d28),
                            contentAlignment = Alignment.Center,
                        ) {
                            MacGlyph(
                                glyph = benefit.glyph,
                                size = MacTokens.IconSize.md,
                                tint = ink(asSheet, colors, 0.85f),
                            )
                        }
                        Text(
                            text = benefit.label,
                            style = PlanType.subheadlineMedium,
                            color = ink(asSheet, colors, 0.85f),
                        )
                    }
                }
            }
            Spacer(Modifier.height(MacTokens.Spacing.xlPlus))
        }

        if (asSheet) {
            Box(
                modifier = Modifier.alpha(opacity.value).padding(bottom = MacTokens.Spacing.xl),
            ) {
                PlanActionButton(
                    title = "Done",
                    prominent = true,
                    fill = PlanSignal.Blue.deep,
                    enabled = true,
                    onClick = onClose,
                )
            }
        } else {
            val interaction = remember { MutableInteractionSource() }
            Box(
                modifier =
                    Modifier
                        .alpha(opacity.value)
                        .padding(horizontal = MacTokens.Spacing.xl)
                        .padding(bottom = MacTokens.Spacing.xl)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(MacTokens.Corner.md))
                        .background(ink(asSheet, colors, 0.10f))
                        .border(
                            MacTokens.Border.base,
                            ink(asSheet, colors, 0.1f),
                            RoundedCornerShape(MacTokens.Corner.md),
                        ).clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                            onClick = onClose,
                        ).padding(vertical = MacTokens.Spacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Close",
                    style = PlanType.cardTitleMedium,
                    color = ink(asSheet, colors, 0.85f),
                )
            }
        }
    }
}

/** Green and purple sweep gradient drawn as a ring around the frame, slowly rotating. */
@Composable
fun Modifier.celebrationBorder(corner: Dp): Modifier {
    val colors = Mac.colors
    val green = PlanSignal.Green.ink(colors)
    val border = colors.onDark(0.08f)
    val stops =
        listOf(
            green.copy(alpha = 0.6f),
            green.copy(alpha = 0.2f),
            border,
            colors.brandPurple.copy(alpha = 0.4f),
            border,
            green.copy(alpha = 0.2f),
            green.copy(alpha = 0.6f),
        )
    val reduceMotion = LocalReduceMotion.current
    // With reduce motion on, no infinite transition is created and the gradient stays still.
    val angle =
        if (reduceMotion) {
            0f
        } else {
            rememberInfiniteTransition(label = "celebrationBorder")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec =
                        infiniteRepeatable(
                            animation = tween(durationMillis = TURN_MILLIS, easing = LinearEasing),
                        ),
                    label = "angle",
                ).value
        }
    return drawWithContent {
        drawContent()
        val strokePx = MacTokens.Border.thick.toPx()
        val cornerPx = corner.toPx()
        val ring =
            Path().apply {
                // Even-odd filling turns the inner rounded rect into a hole, so only a band
                // strokePx wide stays drawable.
                fillType = PathFillType.EvenOdd
                addRoundRect(
                    RoundRect(
                        0f,
                        0f,
                        size.width,
                        size.height,
                        CornerRadius(cornerPx),
                    ),
                )
                // The inner radius is the outer minus the stroke, so the band keeps an even width
                // around the corners. For example, a 12 px corner with a 2 px stroke gives 10 px.
                // It is clamped at 0 when the stroke is thicker than the corner.
                addRoundRect(
                    RoundRect(
                        strokePx,
                        strokePx,
                        size.width - strokePx,
                        size.height - strokePx,
                        CornerRadius((cornerPx - strokePx).coerceAtLeast(0f)),
                    ),
                )
            }
        clipPath(ring) {
            rotate(angle) {
                // A radius of maxDimension is larger than half the diagonal, so the circle covers
                // the whole frame at every rotation angle. The first and last stops match, so the
                // sweep has no visible seam.
                drawCircle(
                    brush = Brush.sweepGradient(stops, center),
                    radius = size.maxDimension,
                    center = center,
                )
            }
        }
    }
}

@Composable
private fun CelebrationCheckmark(
    trim: Float,
    scale: Float,
    opacity: Float,
) {
    val colors = Mac.colors
    val green = PlanSignal.Green.ink(colors)
    Box(
        modifier = Modifier.size(PlanTokens.d100),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(PlanTokens.d100)) {
            // With no radius or centre given, the circle and gradient fill the 100 dp canvas.
            drawCircle(
                brush =
                    Brush.radialGradient(
                        listOf(green.copy(alpha = 0.30f), green.copy(alpha = 0.04f)),
                    ),
            )
        }
        Canvas(modifier = Modifier.size(PlanTokens.d72)) {
            val strokeWidth = PlanTokens.borderHeavy.toPx()
            // The stroke is centred on the arc path, so insetting by half the stroke and shrinking
            // by the full stroke keeps it inside the canvas. On the 72 dp canvas, the arc diameter
            // is 72 dp minus the stroke.
            drawArc(
                color = green.copy(alpha = 0.2f),
                startAngle = 0f,
                sweepAngle = FULL_TURN,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size =
                    Size(
                        size.width - strokeWidth,
                        size.height - strokeWidth,
                    ),
                style = Stroke(width = strokeWidth),
            )
            // The sweep grows with trim: 0.5 draws 180° over the faint full track underneath.
            drawArc(
                color = green,
                startAngle = START_ANGLE,
                sweepAngle = FULL_TURN * trim,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size =
                    Size(
                        size.width - strokeWidth,
                        size.height - strokeWidth,
                    ),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
        MacGlyph(
            glyph = PlanGlyphs.checkmarkBold,
            size = MacTokens.IconSize.xxl,
            tint = PlanSignal.Green.textInk(colors),
            modifier =
                Modifier.graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    alpha = opacity
                },
        )
    }
}

private const val FULL_TURN = 360f
/**
 * In drawArc, 0° points to three o'clock, so -90° starts the trim at twelve o'clock and sweeps
 * clockwise.
 */
private const val START_ANGLE = -90f
/**
 * One full turn every 4 s, which is 90° per second.
 */
private const val TURN_MILLIS = 4_000

/**
 * In the inline form, copy replaces the text colour's alpha with opacity rather than multiplying
 * it.
 */
private fun ink(
    asSheet: Boolean,
    colors: MacPalette,
    opacity: Float = 1f,
): Color = if (asSheet) colors.onDark(opacity) else colors.primaryText.copy(alpha = opacity)
