package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
fun PageCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(MacRoundedShapes.Card)
                .background(MacPalette.current().cardSurface)
                .border(
                    width = MacTokens.Border.base,
                    color = MacTokens.Special.macHairline,
                    shape = MacRoundedShapes.Card,
                ),
        content = content,
    )
}

@Composable
fun IconSolidButton(
    glyph: ImageVector,
    description: String,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    val colors = MacPalette.current()
    // Progress runs from 0 to 2: 0 is rest, 1 is hovered, 2 is pressed, so one value drives both
    // colour stages below.
    val backgroundProgress = remember { Animatable(0f) }
    // Keyed on both states, so each change restarts the animation from the current value instead
    // of jumping; a press uses the faster duration.
    LaunchedEffect(hovered, pressed) {
        backgroundProgress.animateTo(
            targetValue =
                when {
                    pressed -> 2f
                    hovered -> 1f
                    else -> 0f
                },
            animationSpec =
                tween(
                    durationMillis =
                        if (pressed) {
                            MacTokens.Motion.Duration.hoverFast
                        } else {
                            MacTokens.Motion.Duration.hoverMedium
                        },
                    easing = MacTokens.Motion.Easing.macOutQuint,
                ),
        )
    }
    // Brief press-down scale, skipped when reduced motion is on
    val scale by animateFloatAsState(
        targetValue = if (pressed && !AccessibilityState.reduceMotion) 0.965f else 1f,
        animationSpec =
            spring(
                dampingRatio = 0.82f,
                stiffness = Spring.StiffnessMediumLow,
            ),
    )
    // Two-stage blend: the first half goes from the field colour to the control colour, and the
    // second half goes on to the pressed colour. For example, 1.5 gives the full control colour
    // blended halfway to the pressed colour.
    val background =
        lerp(
            start = colors.textFieldBackground,
            stop = colors.controlBackground,
            fraction = backgroundProgress.value.coerceAtMost(1f),
        ).let { base ->
            lerp(base, colors.buttonPressedBackground, (backgroundProgress.value - 1f).coerceIn(0f, 1f))
        }
    // Focus tints whatever hover or press colour is showing, rather than replacing it.
    val backgroundWithFocus =
        if (focused) lerp(background, MacTokens.Accent.Blue.base, MacTokens.Opacity.controlHeaderFill) else background
    // Focus takes precedence over hover and press for the border colour.
    val border =
        when {
            focused -> MacTokens.Accent.Blue.base.copy(alpha = 0.72f)
            hovered || pressed -> MacTokens.Accent.Blue.hover
            else -> colors.divider
        }

    Box(
        // Solid icon-only action button.
        modifier =
            Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .height(MacTokens.Button.compactHeight)
                .defaultMinSize(
                    minWidth = MacTokens.Button.compactMinWidth,
                )
                .clip(CircleShape)
                .background(backgroundWithFocus)
                .border(width = MacTokens.Border.base, color = border, shape = CircleShape)
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics {
                    // The button shows only a glyph, so this text is its sole accessible label.
                    this.contentDescription = description
                }
                .padding(
                    horizontal = MacTokens.Spacing.md,
                ),
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.sm,
            tint = if (destructive) colors.iconError else colors.primaryText,
        )
    }
}
