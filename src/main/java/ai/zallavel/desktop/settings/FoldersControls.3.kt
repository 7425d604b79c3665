package ai.zallavel.desktop.settings

import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

/**
 * Labelled text button with a hover tooltip that shrinks slightly while pressed.
 */
@Composable
fun LiquidGlassTextButton(
    label: String,
    tooltip: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // The same source is passed to `clickable` below; that is what makes the hover and press
    // states here change at all.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // Shrinks to 95% over 150 ms only while pressed and enabled, and springs back to full size on
    // release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(durationMillis = 150)
    )

    HubTooltip(tooltip) {
        // Disabled buttons lose their fill but keep the accent border.
        val fillColor = if (!enabled) {
            Color.Transparent
        } else if (isHovered) {
            colors.textButtonHoverFill
        } else {
            colors.textButtonRestingFill
        }

        // Scale comes first so the clip, fill and border shrink together. Clipping before
        // `background` rounds the fill. `propagateMinConstraints` hands the box's minimum size to
        // the row, so the clickable area spans the whole shape.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .scale(scale)
                .clip(RoundedCornerShape(MacTokens.Corner.session))
                .background(fillColor)
                .border(
                    width = MacTokens.Stroke.hairline,
                    color = colors.accentStroke,
                    shape = RoundedCornerShape(MacTokens.Corner.session)
                ),
            propagateMinConstraints = true
        ) {
            // `clickable` sits inside the clipped box so the press indication stays within the
            // rounded corners. Padding comes after it, so the padded margin is clickable too.
            Row(
                modifier = Modifier
                    .clickable(
                        enabled = enabled,
                        onClick = onClick,
                        interactionSource = interactionSource,
                        indication = LocalIndication.current
                    )
                    .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    style = MacType.caption,
                    color = if (enabled) colors.accent else colors.secondaryText
                )
            }
        }
    }
}

/**
 * Trash icon button with a hover tooltip that shrinks slightly while pressed.
 */
@Composable
fun TrashIconButton(
    tooltip: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // A deeper (92%) and quicker (100 ms) press than the text button, to suit the smaller target.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.92f else 1f,
        animationSpec = tween(durationMillis = 100)
    )

    HubTooltip(tooltip) {
        // Resting and disabled share `secondaryText`; only hover on an enabled button turns it
        // destructive.
        val iconTint = if (!enabled) colors.secondaryText
            else if (isHovered) colors.destructive
            else colors.secondaryText
        // `size` is applied before `scale`, so the layout footprint stays fixed while pressed and
        // neighbours do not shift.
        Box(
            modifier = Modifier
                .size(MacTokens.iconButtonSize)
                .scale(scale)
                .clickable(
                    enabled = enabled,
                    onClick = onClick,
                    interactionSource = interactionSource,
                    indication = LocalIndication.current
                ),
            contentAlignment = Alignment.Center
        ) {
            // The tooltip doubles as the accessibility label, so screen readers announce the same
            // text.
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = tooltip,
                modifier = Modifier.size(MacTokens.iconButtonGlyph),
                tint = iconTint
            )
        }
    }
}

/**
 * Rounded inset well that frames the readonly path row, filled with
 * `inputFieldBackground`.
 */
@Composable
fun FolderWell(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = Mac.colors
    // The caller's modifier goes first, so any padding it adds lies outside the filled, rounded
    // area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * Single-line path label in the caption style that truncates in the middle
 * with an ellipsis when it does not fit.
 */
@Composable
fun MiddleTruncatedPath(
    path: String,
    modifier: Modifier = Modifier,
    color: Color = Mac.colors.secondaryText,
) {
    // `TextOverflow.MiddleEllipsis` truncates the string in the middle to fit
    // the available constraints, keeping both the start and the tail of the path.
    Text(
        text = path,
        style = MacType.caption,
        color = color,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.MiddleEllipsis,
        modifier = modifier
    )
}
