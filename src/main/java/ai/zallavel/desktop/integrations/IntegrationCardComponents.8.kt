package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// Pill-shaped button with optional leading and trailing glyphs, a label,
// a busy spinner, and hover and press feedback.
@Composable
internal fun IntegrationPlainButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    size: SolidButtonSize = SolidButtonSize.Compact,
    leading: ImageVector? = null,
    trailing: ImageVector? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    busy: Boolean = false,
) {
    val colors = Mac.colors
    // One source feeds both hoverable and clickable, so hover and press state come from the same
    // interactions; remember keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks to 95% only while pressed and enabled, over 100 ms; a disabled button never scales.
    val motion by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
    )
    val litByHover = hovered && enabled
    val glassTint = if (colors.isLight) {
        MacColors.black.copy(
            alpha = if (litByHover) {
                0.08f
            } else {
                0.04f
            },
        )
    } else if (litByHover) {
        colors.lightOverlay
    } else {
        colors.subtleOverlay
    }
    val dangerWash = if (!destructive) {
        Color.Transparent
    } else if (colors.isLight) {
        colors.iconError.copy(
            alpha = if (litByHover) {
                0.15f
            } else {
                0.08f
            },
        )
    } else {
        colors.iconError.copy(
            alpha = if (litByHover) {
                0.3f
            } else {
                0.2f
            },
        )
    }
    // Destructive buttons in light mode drop the black glass tint, so only the red danger wash
    // shows beneath the border.
    val effectiveFill = if (destructive && colors.isLight) Color.Transparent else glassTint
    val borderColor = if (destructive) {
        colors.iconError.copy(alpha = 0.6f)
    } else if (colors.isLight) {
        MacColors.black.copy(alpha = 0.15f)
    } else {
        colors.mediumBorder
    }
    // Disabled dims label and glyphs to 0.7, while the background layer below is dimmed separately
    // to 0.5.
    val visualAlpha = if (enabled) 1f else 0.7f
    val labelColor = (if (destructive) colors.errorText else colors.primaryText).copy(alpha = visualAlpha)
    // Destructive glyphs use the error icon color, not the error text color, so they can differ
    // from the label.
    val glyphColor = if (destructive) colors.iconError.copy(alpha = visualAlpha) else labelColor

    // The graphicsLayer scale comes first and so scales the background and content together
    // without changing the layout size. There is no ripple indication, so press feedback is only
    // this scale.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = motion
                scaleY = motion
            }
            .height(size.height)
            .defaultMinSize(minWidth = size.minWidth)
            .hoverable(interactionSource, enabled)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(
                if (contentDescription == null) {
                    // Without an explicit description, the button's semantics come from its title
                    // text.
                    Modifier
                } else {
                    Modifier.semantics {
                        this.contentDescription = contentDescription
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize draws the pill at the button's own size without taking part in measuring
        // the Row. The danger wash is painted over the fill.
        Box(
            modifier = Modifier
                .matchParentSize()
                .alpha(if (enabled) 1f else 0.5f)
                .clip(CircleShape)
                .background(effectiveFill)
                .background(dangerWash)
                .border(MacTokens.Border.base, borderColor, CircleShape),
        )
        // The gap widens when a leading glyph is present.
        Row(
            modifier = Modifier.padding(horizontal = size.horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(
                if (leading != null) MacTokens.Spacing.xsPlus else MacTokens.Spacing.xs,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                MacGlyph(
                    leading,
                    MacTokens.IconSize.sm,
                    glyphColor,
                )
            }
            // The spinner is added between the leading glyph and the title rather than replacing
            // the title.
            if (busy) {
                IntegrationSpinner(size = MacTokens.IconSize.sm)
            }
            if (title != null) {
                Text(
                    text = title,
                    color = labelColor,
                    style = size.textStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (trailing != null) {
                MacGlyph(
                    trailing,
                    MacTokens.IconSize.sm,
                    glyphColor,
                )
            }
        }
    }
}
