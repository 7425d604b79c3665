package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Full-size drop-target hint with a pulsing glyph, a title and the feature captions.
@Composable
fun DragPreviewOverlay(autoApplyRenames: Boolean, modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val density = LocalDensity.current
    val outline = colors.wash(0.80f)
    val pulse = rememberInfiniteTransition("dropPulse")
    // Alpha eases from 1.0 to 0.40 over 1000 ms, then back again, so one full pulse takes 2 s.
    val glyphAlpha =
        pulse.animateFloat(
            initialValue = 1.0f,
            targetValue = 0.40f,
            animationSpec = infiniteRepeatable(tween(1_000), RepeatMode.Reverse),
            label = "dropPulseAlpha",
        )
    // Shadow takes pixel values, so the dp tokens are converted with the current density.
    val textShadow =
        Shadow(
            color = HubColors.scrim(0.30f),
            offset =
                Offset(
                    x = 0f,
                    y = with(density) { HubTokens.Shadow.dropTextY.toPx() },
                ),
            blurRadius = with(density) { HubTokens.Shadow.dropTextRadius.toPx() },
        )

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(HubColors.material(colors))
                .padding(MacTokens.Spacing.xxxl)
                .drawBehind {
                    // drawBehind comes after padding, so this dashed outline is inset by
                    // Spacing.xxxl while the background still fills the whole box. Swapping the
                    // order would push the outline to the outer edge.
                    drawRoundRect(
                        color = outline,
                        size = size,
                        cornerRadius = CornerRadius(HubTokens.CornerRadius.lg.toPx()),
                        style =
                            Stroke(
                                width = 2.dp.toPx(),
                                pathEffect =
                                    PathEffect.dashPathEffect(
                                        floatArrayOf(
                                            HubTokens.Dimension.dashOn.toPx(),
                                            HubTokens.Dimension.dashOff.toPx(),
                                        ),
                                    ),
                            ),
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        ) {
            // TopStart stacks both glyphs at the same origin. The first child is drawn first, so
            // the blurred copy sits beneath the sharp one, and the pulsing alpha fades both
            // together.
            Box(
                modifier = Modifier.alpha(glyphAlpha.value),
                contentAlignment = Alignment.TopStart,
            ) {
                // A blurred, offset, scrim-tinted copy of the glyph acts as its drop shadow.
                // Moving it after the sharp glyph would draw the shadow on top.
                MacGlyph(
                    glyph = HubGlyphs.docBadgePlus,
                    size = HubTokens.Dimension.giantIcon,
                    tint = HubColors.scrim(0.40f),
                    modifier =
                        Modifier
                            .offset(y = HubTokens.Shadow.dropGlyphY)
                            .blur(radius = HubTokens.Shadow.dropGlyphRadius),
                )
                MacGlyph(
                    glyph = HubGlyphs.docBadgePlus,
                    size = HubTokens.Dimension.giantIcon,
                    tint = colors.ink(),
                )
            }
            Text(
                text = "Drop to Identify & Rename",
                style = HubType.title1Bold,
                color = colors.ink(),
                textAlign = TextAlign.Center,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both captions share one ink and shadow so they look the same.
                val ink = colors.ink(0.90f)
                // Only this first caption depends on autoApplyRenames, so the overlay describes
                // whether renames are applied directly or reviewed first.
                DropFeature(
                    HubGlyphs.checkmarkCircleFill,
                    if (autoApplyRenames) {
                        "Automatic AI analysis and renaming"
                    } else {
                        "AI analysis, then review before renaming"
                    },
                    ink,
                    textShadow,
                )
                DropFeature(
                    HubGlyphs.folderFill,
                    "Supports files and folders",
                    ink,
                    textShadow,
                )
            }
        }
    }
}
