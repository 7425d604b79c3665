package ai.zallavel.desktop.plan

import ai.zallavel.core.household.displayName
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.Animatable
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow

/**
 * Small shared pieces for the plan management surfaces: the card surface,
 * the anchor ring, the tier badges, the action button, the “your plan”
 * card, the purchase-error row and the seat-pack tile.
 */

/* ===================================================================== */
/*  CARD SURFACE + ANCHOR RING                                            */
/* ===================================================================== */

fun Modifier.managePlanCard(p: MacPalette, border: Color? = null): Modifier =
    this
        .clip(PlanSurface.cardShape)
        .background(p.cardBackground)
        .border(MacTokens.Border.base, border ?: p.cardBorder, PlanSurface.cardShape)

/**
 * The anchor-glow ring: strokes a rounded ring on top of the content in
 * [color] at alpha [lit]. Draws nothing at `lit = 0` (the resting state).
 */
fun Modifier.anchorPulse(lit: Float, color: Color): Modifier =
    this.drawWithContent {
        drawContent()
        if (lit > 0f) {
            val w = MacTokens.Border.thick.toPx()
            val r = MacTokens.Corner.lg.toPx()
            /* Stroke inset by half its width so it stays inside the bounds. */
            val inset2 = r - w / 2f
            // The rect is offset and shrunk by half the stroke, so the stroke's outer edge lies on
            // the bounds. The corner radius drops by that same half width, so the outer edge keeps
            // radius r. With w = 2 px and r = 12 px, the rect is inset 1 px with an 11 px radius.
            drawRoundRect(
                color = color.copy(alpha = lit),
                topLeft = Offset(w / 2f, w / 2f),
                size = Size(size.width - w, size.height - w),
                cornerRadius = CornerRadius(inset2, inset2),
                style = Stroke(width = w),
            )
        }
    }

/**
 * Drives the anchor ring. While `active`, flashes five beats of 600 ms and
 * then fades out; under reduce-motion it fades in once instead and fades
 * out again after a pause. Nothing happens when `active` is false.
 */
@Composable
fun rememberAnchorPulse(active: Boolean): Float {
    // remember has no keys, so one Animatable lives across recompositions and each new run starts
    // from wherever the last one left the value.
    val strength = remember { Animatable(0f) }
    val reduce = LocalReduceMotion.current
    // Keyed on active, so turning it true starts a run and any change cancels the running one. A
    // cancelled run does not reset the Animatable; the value stays where it stopped. reduce is
    // read but is not a key, so switching it mid-run does not restart the effect.
    LaunchedEffect(active) {
        if (active) {
            if (reduce) {
                // Reduce-motion path: 500 ms up, a 600 ms hold, then 600 ms down, 1700 ms in all.
                strength.animateTo(1f, tween(500))
                strength.animateTo(0f, tween(600, delayMillis = 600))
            } else {
                // For i = 0..4 the targets alternate 1, 0, 1, 0, 1. The loop therefore ends fully
                // lit, and the fade below brings it back to 0. That is 5 × 600 + 600 = 3600 ms in
                // all.
                repeat(5) { i ->
                    strength.animateTo(if (i % 2 == 0) 1f else 0f, tween(600))
                }
                strength.animateTo(0f, tween(600))
            }
        }
    }
    // Reading value here recomposes the caller on every animation frame. The value stays within
    // 0..1, the range anchorPulse takes as alpha.
    return strength.value
}

/* ===================================================================== */
/*  TIER BADGES                                                           */
/* ===================================================================== */

internal fun planMarkStyle(mark: PlanMark, p: MacPalette): PlanMarkStyle =
    when (mark) {
        PlanMark.Recommended -> PlanMarkStyle(
            MacColors.accentFill,
            MacColors.white,
            Color.Transparent,
        )
        PlanMark.Current -> PlanMarkStyle(
            Color.Transparent,
            PlanSurface.ink(p),
            PlanSurface.ink(p, 0.55f),
        )
    }

@Composable
internal fun PlanTierBadge(mark: PlanMark) {
    val style = planMarkStyle(mark, Mac.colors)
    // clip comes before background and border so the fill takes the pill shape. maxLines = 1 keeps
    // the badge on one line.
    Text(
        mark.label,
        modifier = Modifier
            .clip(CircleShape)
            .background(style.fill)
            .border(MacTokens.Border.base, style.border, CircleShape)
            .padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xs,
            ),
        color = style.text,
        maxLines = 1,
        style = PlanType.captionSemibold,
    )
}

/* ===================================================================== */
/*  “YOUR PLAN” CARD                                                      */
/* ===================================================================== */

/**
 * The read-only “your plan” card: tier glyph, tier name and live price.
 */
@Composable
fun ManagePlanCurrentCard(tier: Tier) {
    val p = Mac.colors
    // The border is the tier colour at 30% instead of the palette's card border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .managePlanCard(p, tier.tierColor.copy(alpha = 0.30f))
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives glyph and name the spare width, which pushes the price to the
            // trailing edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    ai.zallavel.desktop.plan.PlanGlyphs.creditcard,
                    size = MacTokens.IconSize.md,
                    tint = tier.tierColor,
                )
                Text(tier.displayName, color = PlanSurface.ink(p), style = PlanType.planName)
            }
            Text(
                PlanCatalog.priceLabel(tier),
                color = PlanSurface.ink(p, 0.7f),
                style = PlanType.planPrice,
            )
        }
    }
}

/* ===================================================================== */
/*  ERROR ROW                                                             */
/* ===================================================================== */

/**
 * The inline purchase/restore failure row. Dismissable; tests key off the
 * `plan-purchase-error` TAG, never the copy.
 */
@Composable
fun ManagePlanErrorRow(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = Mac.colors
    // The tag is set through semantics on the row itself, so tests find it whatever the title or
    // message say.
    Row(
        modifier
            .fillMaxWidth()
            .managePlanCard(p)
            .padding(MacTokens.Spacing.md)
            .semantics { testTag = "plan-purchase-error" },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        MacGlyph(ai.zallavel.desktop.plan.PlanGlyphs.exclamationTriangleFill, size = MacTokens.IconSize.md, tint = p.iconError)
        // weight(1f) gives the text column the spare width, which keeps the close button at the
        // trailing edge. With Alignment.Top, the icon and button stay level with the title when
        // the message wraps.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            Text(title, color = PlanSurface.ink(p), style = PlanType.subheadlineSemibold)
            Text(message, color = PlanSurface.ink(p, 0.7f), style = PlanType.caption)
        }
        OrgoGlassCloseButton("Dismiss", onDismiss, tint = PlanSurface.ink(p))
    }
}

/* ===================================================================== */
/*  SEAT PACK SLOT                                                        */
/* ===================================================================== */

/**
 * The “buy more seats” tile: pack name, price and per-slot price.
 * `disabled` fades the tile and blocks the purchase tap.
 */
@Composable
fun ManagePlanInviteSlotTile(
    pack: SeatPack,
    disabled: Boolean,
    onPurchase: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    // alpha wraps the whole tile, card and border included. indication is null, so a tap shows no
    // ripple. disabled both fades the tile and, through enabled, stops onPurchase from firing.
    Column(
        modifier
            .alpha(if (disabled) 0.5f else 1f)
            .managePlanCard(p)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = !disabled,
                role = Role.Button,
                onClick = onPurchase,
            )
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.mdPlus),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(pack.displayName, color = PlanSurface.ink(p), maxLines = 1, style = PlanType.title2Bold)
        Text("Added", color = PlanSurface.ink(p, 0.4f), style = PlanType.captionMedium)
        Text(
            pack.priceLabel,
            color = PlanSurface.ink(p, 0.85f),
            style = PlanType.cardTitleSemibold,
        )
        Text(
            pack.perSlotLabel,
            color = PlanSurface.ink(p, 0.3f),
            style = PlanType.caption,
        )
    }
}

/* ===================================================================== */
/*  PRIMARY BUTTON                                                        */
/* ===================================================================== */

/**
 * Pill-shaped plan action button. `prominent = true` fills with [fill] and
 * adds a light wash on hover; `prominent = false` is a secondary outline
 * action. Shrinks slightly while pressed; disabled fades.
 */
@Composable
fun PlanActionButton(
    title: String,
    prominent: Boolean,
    fill: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val p = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    // hovered and pressed come from one interaction source, which both hoverable and clickable
    // below write to. hoverable is disabled along with the button, so a disabled button stops
    // reporting hover.
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // Only a press on an enabled button shrinks it, to 95% over 100 ms.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
    )
    // A prominent button keeps fill as its base in every hover state. Its hover feedback is the
    // separate 8% wash added in the modifier chain.
    val bg = when {
        prominent -> fill
        hovered && enabled -> p.lightOverlay
        else -> p.subtleOverlay
    }
    val labelInk = if (prominent) p.onFill else p.primaryText
    /**
     * Dark themes only: give a prominent fill depth with a colored drop
     * shadow and a glassy border. Light mode stays flat.
     */
    val glow = prominent && !p.isLight && enabled
    // Order matters here. graphicsLayer comes first, so the press scale applies to shadow, fill,
    // border and label together. The shadow comes before clip, so the CircleShape clip does not
    // cut it off. The hover wash is a second background over bg and is drawn inside the clip.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (enabled) 1f else 0.5f)
            .then(
                if (glow) Modifier.macShadow(
                    color = fill.copy(alpha = 0.5f),
                    radius = MacTokens.Shadow.radius,
                    y = MacTokens.Shadow.y,
                ) else Modifier
            )
            .height(MacTokens.Button.compactHeight)
            .defaultMinSize(minWidth = PlanTokens.d140)
            .clip(CircleShape)
            .background(bg)
            .then(if (prominent && hovered && enabled) Modifier.background(p.onDark(0.08f)) else Modifier)
            .then(
                if (glow) Modifier.border(MacTokens.Border.base, p.onDark(0.3f), CircleShape)
                else if (!prominent) Modifier.border(MacTokens.Border.base, p.mediumBorder, CircleShape)
                else Modifier,
            )
            .hoverable(interaction, enabled)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = MacTokens.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        // The 0.7 label alpha stacks with the box's 0.5, so a disabled label draws at 0.35.
        Text(
            title,
            color = labelInk.copy(alpha = if (enabled) 1f else 0.7f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = SolidButtonSize.Compact.textStyle,
        )
    }
}
