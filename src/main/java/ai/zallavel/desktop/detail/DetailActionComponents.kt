package ai.zallavel.desktop.detail

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

private val colors = DetailTokens.Colors
private val type = DetailTokens.Type
private val layout = DetailTokens.Layout

@Composable
internal fun DetailActionButton(
    icon: String,
    title: String,
    style: DetailActionButtonStyle = DetailActionButtonStyle.primary,
    isPulsing: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val foreground = style
    val fg = when (foreground) {
        DetailActionButtonStyle.primary -> colors.buttonPrimary
        DetailActionButtonStyle.destructive -> colors.buttonDestructive
        DetailActionButtonStyle.searching -> colors.buttonSearching
        DetailActionButtonStyle.plexWatch -> MacColors.white
        DetailActionButtonStyle.plexLibrary -> colors.secondaryText
    }
    // Destructive and plexLibrary share a translucent fill. Every other style uses
    // buttonBackground.
    val bg = when (foreground) {
        DetailActionButtonStyle.plexWatch -> colors.plexWatchFill
        DetailActionButtonStyle.plexLibrary -> Mac.colors.onDark(0.15f)
        DetailActionButtonStyle.destructive -> Mac.colors.onDark(0.15f)
        else -> colors.buttonBackground
    }
    // Both plex styles use the smaller icon size and icon spacing.
    val isSmall = foreground == DetailActionButtonStyle.plexWatch || foreground == DetailActionButtonStyle.plexLibrary
    val iconSize = if (isSmall) layout.actionIconSmall else layout.actionIcon
    val iconSpacing = if (isSmall) layout.actionIconSpacingSmall else layout.actionIconSpacing
    // The transition runs whenever this button is composed, even when isPulsing is false; its
    // value is only applied to the icon. Alpha goes 1 to 0.6 in 600 ms and back, so one full pulse
    // takes 1.2 s.
    val transition = rememberInfiniteTransition(label = "pulse")
    val pulseAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )

    // Clip comes before background so the fill is rounded. Padding comes before heightIn, so the
    // minimum height applies inside the padding and the total height is at least actionMinHeight
    // plus twice actionVerticalPadding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(bg)
            .padding(vertical = layout.actionVerticalPadding)
            .heightIn(min = layout.actionMinHeight),
        horizontalArrangement = Arrangement.spacedBy(iconSpacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When DetailGlyphs has no symbol for the icon name, no icon is drawn and only the title
        // shows. The icon's semantics are cleared, so accessibility reads only the text.
        DetailGlyphs.symbol(icon)?.let { glyph ->
            MacGlyph(
                glyph = glyph,
                size = iconSize,
                tint = fg,
                modifier = Modifier
                    .alpha(if (isPulsing) pulseAlpha else 1f)
                    .clearAndSetSemantics {},
            )
        }
        // The label stays on one line and steps between callout and title3 sizes to fit. Text that
        // still does not fit at callout size is cut off, not wrapped.
        BasicText(
            text = title,
            style = type.actionButtonLabel().copy(color = fg),
            overflow = TextOverflow.Clip,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                MacTokens.FontSize.callout,
                MacTokens.FontSize.title3,
            ),
        )
    }
}

@Composable
internal fun UnavailableActionsView(
    onReRequest: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(
            text = "This title is no longer available to watch.",
            style = type.caption2().copy(
                color = colors.secondaryText,
                textAlign = TextAlign.Center,
            ),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row width equally.
            DetailActionButton(
                icon = "arrow.clockwise",
                title = "Get It Again",
                style = DetailActionButtonStyle.primary,
                modifier = plainButton(
                    modifier = Modifier.weight(1f),
                    contentDescription = "Get It Again",
                    onClick = onReRequest,
                ),
            )
            DetailActionButton(
                icon = "trash",
                title = "Remove Request",
                style = DetailActionButtonStyle.destructive,
                modifier = plainButton(
                    modifier = Modifier.weight(1f),
                    contentDescription = "Remove Request",
                    onClick = onRemove,
                ),
            )
        }
    }
}
