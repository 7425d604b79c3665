package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

// ─── Status pill ───────────────────────────────────────────────────────────────

/**
 * Capsule with optional icon and a single-line label.
 *
 * [pulsing] enables a breathing opacity animation on the whole pill
 * (1.0 ↔ 0.6 at 1.2 s) — use for live/loading states.
 */
@Composable
fun StatusPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    large: Boolean = false,
    pulsing: Boolean = false,
) {
    val colors = Mac.colors
    val opacity = if (pulsing) {
        // Called only while pulsing is true, so switching pulsing off drops this transition and
        // switching it back on restarts it at full opacity rather than resuming mid-cycle.
        val inf = rememberInfiniteTransition(label = "pulse")
        val pulse by inf.animateFloat(
            initialValue = 1f,
            targetValue = 0.6f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1200, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulse",
        )
        // With Reverse repeat, each 1200 ms leg goes one way, so a full fade out and back takes
        // 2.4 s.
        pulse
    } else {
        1f
    }
    // Alpha comes first so the fade covers the shadow and border too. The shadow sits before the
    // clip so the capsule clip doesn't cut it off, and padding comes last so it insets only the
    // content.
    Row(
        modifier = modifier
            .alpha(opacity)
            .then(
                if (large) Modifier.macShadow(
                    colors.shadow,
                    MacTokens.Shadow.radius,
                    MacTokens.Shadow.y,
                ) else Modifier
            )
            .clip(CircleShape)
            .background(MacColors.fillUnderWhite(color))
            .then(
                if (large) Modifier.border(
                    MacTokens.Border.thin,
                    colors.onDark(0.30f),
                    CircleShape,
                ) else Modifier
            )
            .padding(
                horizontal = if (large) MacTokens.Spacing.md else MacTokens.Spacing.sm,
                vertical = if (large) MacTokens.Spacing.xsPlus else MacTokens.Spacing.xs,
            ),
        horizontalArrangement = Arrangement.spacedBy(
            if (large) MacTokens.Spacing.xsPlus else MacTokens.Spacing.xs,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the row has one child, so spacedBy adds no gap before the label.
        if (icon != null) {
            MacGlyph(
                glyph = icon,
                size = MacTokens.IconSize.xsPlus,
                tint = colors.onFill,
            )
        }
        // Status pill text: caption medium on the status fill.
        Text(
            text = text,
            color = colors.onFill,
            maxLines = 1,
            style = MacType.captionMedium,
        )
    }
}

// ─── Tier badge ────────────────────────────────────────────────────────────────

/**
 * Tier indicator pill.
 *
 * - Dark: tinted fill, tinted label, border in text color @ 30 % (Free uses its own border color).
 * - Light: solid tier fill, white label, black @ 20 % border.
 */
@Composable
fun TierBadge(
    tier: Tier,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // In light mode the tier's own text colors are never used; only the fill changes per tier, and
    // every tier gets the same white label and border.
    val (fill, textColor, borderColor) = if (colors.isLight) {
        val deep = when (tier) {
            Tier.Free -> MacColors.tierFreeLight
            Tier.Personal -> MacColors.tierPersonalLight
            Tier.Household -> MacColors.tierHouseholdLight
        }
        Triple(deep, MacColors.white, MacColors.black.copy(alpha = 0.20f))
    } else {
        when (tier) {
            Tier.Free -> Triple(
                MacColors.tierFreeFill,
                MacColors.tierFreeText,
                MacColors.tierFreeBorder,
            )
            Tier.Personal -> Triple(
                MacColors.tierPersonalFill,
                MacColors.tierPersonalText,
                MacColors.tierPersonalText.copy(alpha = 0.30f),
            )
            Tier.Household -> Triple(
                MacColors.tierHouseholdFill,
                MacColors.tierHouseholdText,
                MacColors.tierHouseholdText.copy(alpha = 0.30f),
            )
        }
    }
    // Tier badge labels keep the tier's own casing and use the semibold caption style.
    Text(
        text = tier.label,
        modifier = modifier
            .clip(CircleShape)
            .background(fill)
            .border(
                width = MacTokens.Border.base,
                color = borderColor,
                shape = CircleShape,
            )
            .padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xs,
            ),
        color = textColor,
        maxLines = 1,
        style = MacType.captionSemibold,
    )
}

// ─── Orgo Stepper ──────────────────────────────────────────────────────────────

private const val TABULAR_DIGITS = "tnum"

/**
 * Capsule stepper.
 *
 * - [compact] = true  → compact button, chevron and value sizes.
 * - [compact] = false → regular button, chevron and value sizes.
 *
 * Buttons dim to 40 % opacity when at min/max bounds.
 */
@Composable
fun OrgoStepper(
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    format: (Int) -> String = { it.toString() },
    decrementLabel: String = "Decrease $label",
    incrementLabel: String = "Increase $label",
) {
    val colors = Mac.colors
    val buttonWidth = if (compact) MacTokens.Stepper.compactButtonWidth else MacTokens.Stepper.regularButtonWidth
    val buttonHeight = if (compact) MacTokens.Stepper.compactButtonHeight else MacTokens.Stepper.regularButtonHeight
    val chevronSize = if (compact) MacTokens.Stepper.compactChevron else MacTokens.Stepper.regularChevron
    val valueMinWidth = if (compact) MacTokens.Stepper.compactValueMinWidth else MacTokens.Stepper.regularValueMinWidth

    // The row announces label and formatted value together, e.g. label "Seats" with value 3 reads
    // "Seats 3". The same format feeds the visible text.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(colors.cardBackgroundElevated)
            .border(
                width = MacTokens.Border.thin,
                color = colors.capsuleBorder,
                shape = CircleShape,
            )
            .semantics { stateDescription = "$label ${format(value)}" },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stepper keeps no state and never clamps. It reports value minus or plus one and
        // shows whatever value the caller passes back. Bounds only disable buttons: a value below
        // range.first still enables increment, and an empty range such as 5..1 disables both.
        StepButton(
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
            chevronSize = chevronSize,
            colors = colors,
            icon = MacGlyphs.minus,
            description = decrementLabel,
            enabled = value > range.first,
            onClick = { onValueChange(value - 1) },
        )
        // The compact value renders at `subheadline`; the regular one at `body`.
        // Tabular figures keep the value width stable as it changes.
        val valueStyle = (if (compact) MacType.subheadline else MacType.body).copy(
            fontFeatureSettings = TABULAR_DIGITS,
        )
        // This is a minimum width only, so a longer formatted value widens the capsule instead of
        // being cut off.
        Text(
            text = format(value),
            modifier = Modifier.defaultMinSize(minWidth = valueMinWidth),
            color = colors.primaryText,
            textAlign = TextAlign.Center,
            style = valueStyle,
        )
        StepButton(
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
            chevronSize = chevronSize,
            colors = colors,
            icon = MacGlyphs.plus,
            description = incrementLabel,
            enabled = value < range.last,
            onClick = { onValueChange(value + 1) },
        )
    }
}

/**
 * Disabled buttons stay in layout and keep their description; clickable with enabled false marks
 * them disabled for accessibility instead of hiding them.
 */
@Composable
private fun StepButton(
    buttonWidth: Dp,
    buttonHeight: Dp,
    chevronSize: Dp,
    colors: MacPalette,
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition. It is passed explicitly
    // only because indication is null, which leaves no press ripple or highlight.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(buttonWidth, buttonHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The tint is the same in both states; the 0.4 alpha on the box is the only thing that
        // dims a button at its bound.
        MacGlyph(
            glyph = icon,
            size = chevronSize,
            tint = colors.primaryText,
        )
    }
}
