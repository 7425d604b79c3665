package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

// Pill-shaped "Add Recommended" button with hover tint, press scale and an optional count.
@Composable
private fun AddRecommendedButton(
  countText: String?,
  enabled: Boolean,
  onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Hover and press are read from the same source that hoverable and clickable feed, so both
    // states track this one button.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val isPressed by interaction.collectIsPressedAsState()
    // Shrinks to 95% only while pressed and enabled; with no ripple this is the sole press
    // feedback.
    val scale by
      animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
      )
    val dim = SolidButtonSize.Standard
    val fill = colors.primaryFill
    // Glow and border appear only on dark themes and only while enabled.
    val glowOn = !colors.isLight && enabled
    // Disabled content is dimmed twice: 0.7 here times the box's 0.5 alpha gives about 0.35.
    val ink = colors.onFill.copy(alpha = if (enabled) 1f else 0.7f)
    Box(
      modifier =
        Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
          }
          .alpha(if (enabled) 1f else 0.5f)
          .then(
            if (glowOn) {
              // The shadow sits before the clip so the circle clip does not cut it off, and after
              // graphicsLayer so it shrinks with the press.
              Modifier.macShadow(
                color = fill.copy(alpha = 0.5f),
                radius = MacTokens.Shadow.radius,
                y = MacTokens.Shadow.y,
              )
            } else {
              Modifier
            }
          )
          .height(dim.height)
          .defaultMinSize(minWidth = dim.minWidth)
          .clip(CircleShape)
          .background(fill)
          .then(
            if (hovered && enabled) {
              // Drawn after the fill and inside the clip, so the tint lays over the pill without
              // spilling past it.
              Modifier.background(colors.onDark(0.08f))
            } else {
              Modifier
            }
          )
          .then(
            if (glowOn) {
              Modifier.border(MacTokens.Border.base, colors.onDark(0.30f), CircleShape)
            } else {
              Modifier
            }
          )
          .hoverable(interaction, enabled = enabled)
          .clickable(
            interactionSource = interaction,
            indication = null, // we drive the press via the graphicsLayer scale
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
          )
          .padding(horizontal = dim.horizontalPadding),
      contentAlignment = Alignment.Center,
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // On the opaque fill → onFill.
        MacGlyph(IntegrationGlyphs.starFill, MacTokens.IconSize.sm, ink)
        Text("Add Recommended", color = ink, maxLines = 1, style = MacType.bodyMedium)
        // An empty string still renders, with its spacing; only null hides it.
        if (countText != null) {
          Text(
            countText,
            color = colors.onFill.copy(alpha = 0.7f),
            maxLines = 1,
            style = MacType.caption,
          )
        }
      }
    }
}
