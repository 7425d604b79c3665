package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

// MARK: - Icons / glyphs

/** Draws [glyph] at 1.2x [size] tall, with its width following the glyph's
 *  viewport aspect ratio, tinted [tint]. */
@Composable
fun MacGlyph(
    glyph: ImageVector,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val factor = 1.2f
    val rendered = size * factor
    // The width keeps the glyph's aspect ratio. For example, size 10dp renders 12dp tall, and a
    // 24x16 viewport gives 12 x 1.5 = 18dp wide.
    val width = rendered * (glyph.viewportWidth / glyph.viewportHeight)
    Icon(
        imageVector = glyph,
        contentDescription = contentDescription,
        tint = tint,
        modifier = modifier.size(width = width, height = rendered),
    )
}

// MARK: - Button styles

/** Capsule button in four kinds — Default, Prominent, Destructive and
 *  DestructiveTinted. Height, padding, min-width and text style come from [size].
 *  In dark mode the default kind becomes glass: the glass card fill, a
 *  `glassCapsuleEdge` ring, and a `glassOnWindowLift` layer when [onWindow].
 *  Prominent/destructive keep a solid fill and gain a glow in dark mode. */
@Composable
fun SolidButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: SolidButtonKind = SolidButtonKind.Default,
    size: SolidButtonSize = SolidButtonSize.Standard,
    enabled: Boolean = true,
    leading: ImageVector? = null,
    trailing: ImageVector? = null,
    onWindow: Boolean = false,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    // Hover and press both come from the one source shared by hoverable and clickable.
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // Press scale: 0.95 while pressed (only when enabled).
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.95f else 1f,
        animationSpec = tween(durationMillis = 100),
    )
    // A disabled Prominent button is styled as Default, so it drops the accent fill and, in dark
    // mode, turns into glass. Destructive keeps its kind when disabled.
    val effectiveKind = if (kind == SolidButtonKind.Prominent && !enabled) SolidButtonKind.Default else kind
    val isDestructiveTinted = effectiveKind == SolidButtonKind.DestructiveTinted
    val isGlass = effectiveKind == SolidButtonKind.Default && !colors.isLight
    // Non-solid fills and strokes fade to half strength when disabled.
    val overlay = if (enabled) 1f else 0.5f
    // These alphas are used only by the DestructiveTinted fill; in light mode it steps from 0.08
    // at rest to 0.15 on hover.
    val hoverBg = if (colors.isLight) 0.15f else 0.3f
    val restBg = if (colors.isLight) 0.08f else 0.2f
    val hoverFill = hoverBg
    val restFill = restBg
    // `.prominent`/`.destructive` keep their solid accent fill regardless of the
    // hover state; `.default` and destructiveTinted fills are translucent and
    // step up on hover.
    val fill: Color = when (effectiveKind) {
        SolidButtonKind.Prominent -> colors.primaryFill
        SolidButtonKind.Destructive -> colors.destructiveFill
        // The alpha is replaced, not scaled, so the fill strength comes only from the hover and
        // theme values.
        SolidButtonKind.DestructiveTinted -> colors.iconError.copy(alpha = if (hovered && enabled) hoverFill else restFill)
        SolidButtonKind.Default ->
            if (isGlass) NamingFoldersColors.glassOnCardFill(hovered && enabled)
            else if (hovered && enabled) colors.lightOverlay else colors.subtleOverlay
    }
    // Foreground: solid fills carry `onFill`; the tinted destructive variant keeps
    // the error tint; the default kind uses the primary label color.
    val textColor = when (effectiveKind) {
        SolidButtonKind.DestructiveTinted -> colors.errorText
        SolidButtonKind.Default -> colors.primaryText
        else -> colors.onFill
    }
    val iconColor = if (isDestructiveTinted) colors.iconError else textColor
    val borderColor = when (effectiveKind) {
        // A disabled tinted button gets an outline at 0.6 x 0.5 = 0.3 alpha.
        SolidButtonKind.DestructiveTinted -> colors.iconError.copy(alpha = 0.6f * overlay)
        else -> colors.mediumBorder.copy(alpha = colors.mediumBorder.alpha * overlay)
    }
    // Solid kinds are dimmed as a whole layer (alpha 0.5 when disabled) instead of through
    // `overlay`, so their fill alpha stays at full strength.
    val isSolid = effectiveKind == SolidButtonKind.Prominent || effectiveKind == SolidButtonKind.Destructive
    // Dark-mode glow for enabled solid buttons (prominent/destructive), tinted
    // with their own fill.
    val glow = isSolid && !colors.isLight && enabled

    // Order matters: the scale comes first so shadow, ring, fill and border shrink together; the
    // shadow and glass ring come before the clip so they are not cut off; padding comes last so it
    // lies inside the fill and the click area.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .alpha(if (!enabled && isSolid) 0.5f else 1f)
            .let { node ->
                if (glow) {
                    // The colored glow at half the fill's opacity. See [macShadow].
                    node.macShadow(
                        color = fill.copy(alpha = 0.5f),
                        radius = MacTokens.Shadow.radius,
                        y = MacTokens.Shadow.y,
                    )
                } else node
            }
            // Fixed control height and a min-width floor.
            .height(size.height)
            .defaultMinSize(minWidth = size.minWidth)
            .let { node ->
                if (isGlass) {
                    // This draws before the clip below, so the ring outside the bounds survives
                    // the clip.
                    val capsuleEdge = NamingFoldersColors.glassCapsuleEdge
                    node.drawBehind {
                        glassEdge(capsuleEdge.copy(alpha = capsuleEdge.alpha * overlay))
                    }
                } else node
            }
            .clip(CircleShape)
            .background(fill.copy(alpha = fill.alpha * (if (isSolid) 1f else overlay)))
            .let { node ->
                if (isGlass && onWindow) {
                    // The lift layers over the glass fill inside the clip, and fades with
                    // `overlay` when disabled.
                    val lift = NamingFoldersColors.glassOnWindowLift
                    node.background(lift.copy(alpha = lift.alpha * overlay))
                } else node
            }
            .let { node ->
                // Hover overlay on solid fills.
                if ((effectiveKind == SolidButtonKind.Prominent || effectiveKind == SolidButtonKind.Destructive) && hovered && enabled) {
                    // Drawn over the solid fill, so the accent shows through a light hover wash.
                    node.background(colors.onDark(0.08f))
                } else node
            }
            .let { node ->
                if (glow) {
                    // Glowing solid buttons get a faint outline so the capsule edge
                    // stays visible on dark backgrounds.
                    node.border(width = MacTokens.Border.base, color = colors.onDark(0.3f), shape = CircleShape)
                } else if (isDestructiveTinted) {
                    // Only the tinted destructive kind uses the error-colored border.
                    node.border(width = MacTokens.Border.base, color = borderColor, shape = CircleShape)
                } else if (effectiveKind != SolidButtonKind.Prominent && effectiveKind != SolidButtonKind.Destructive) {
                    // Non-solid kinds carry a mediumBorder stroke; the solid accent
                    // buttons (prominent/destructive) omit it.
                    node.border(width = MacTokens.Border.base, color = borderColor, shape = CircleShape)
                } else node
            }
            .hoverable(interaction, enabled = enabled)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = size.horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled content is drawn at 0.7 alpha. On solid kinds this stacks with the 0.5
            // layer alpha, for about 0.35 overall.
            if (leading != null) MacGlyph(leading, MacTokens.IconSize.sm, iconColor.copy(alpha = if (enabled) 1f else 0.7f))
            Text(
                text = label,
                color = textColor.copy(alpha = if (enabled) 1f else 0.7f),
                style = size.textStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) MacGlyph(trailing, MacTokens.IconSize.sm, iconColor.copy(alpha = if (enabled) 1f else 0.7f))
        }
    }
}

/** A soft drop shadow in [color] with blur [radius], offset down by [y]; [coverage]
 *  scales the color's alpha. By default this is a platform drop shadow of [shape].
 *  With [behindOnly] the shadow is drawn by hand as a blurred copy of the shape's
 *  outline, clipped so nothing is drawn inside the shape itself; its blur sigma is
 *  radius x 0.57735 + 0.5. */
internal fun Modifier.macShadow(
    color: Color,
    radius: Dp,
    y: Dp,
    shape: Shape = CircleShape,
    coverage: Float = 1f,
    behindOnly: Boolean = false,
): Modifier {
    val shadowColor = color.copy(alpha = color.alpha * coverage)
    if (!behindOnly) {
        return this.dropShadow(
            shape,
            Shadow(
                radius = radius,
                color = shadowColor,
                offset = DpOffset(0.dp, y),
            ),
        )
    }
    // The outline path, paint and mask filter are built once per size or state change rather than
    // on every draw.
    return drawWithCache {
        val outline = Path().apply {
            addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache))
        }
        val paint = Paint().apply { this.color = shadowColor }
        // The blur is set on the underlying Skia paint, which the Compose Paint wrapper does not
        // expose.
        paint.skiaPaint.maskFilter = MaskFilter.makeBlur(
            FilterBlurMode.NORMAL,
            BLUR_SIGMA_SCALE * radius.toPx() + BLUR_SIGMA_BIAS,
        )
        val shadowOffset = y.toPx()
        onDrawBehind {
            // The Difference clip removes the shape's own area from the shadow, so a translucent
            // fill never shows the blur through itself; only the part spilling outside the outline
            // is drawn.
            clipPath(outline, ClipOp.Difference) {
                // Only the blurred copy moves down; the clip stays at the unshifted outline, so
                // the shadow shows mostly below the shape.
                translate(top = shadowOffset) { drawContext.canvas.drawPath(outline, paint) }
            }
        }
    }
}

/**
 * Sigma grows linearly with the pixel radius: a 12px radius gives 0.57735 x 12 + 0.5 ≈ 7.43. The
 * radius goes through toPx, so the sigma follows screen density.
 */
private const val BLUR_SIGMA_SCALE = 0.57735f
private const val BLUR_SIGMA_BIAS = 0.5f

/** Strokes a capsule ring centred half a stroke outside the drawn bounds. */
private fun DrawScope.glassEdge(color: Color) {
    // The rect is grown by half a stroke on every side, so the centred stroke's inner edge lies on
    // the button bounds and the whole ring sits outside them. For a 1px stroke on a 100x28 button:
    // rect at (-0.5, -0.5), size 101x29, corner radius 14.5.
    val strokeWidth = MacTokens.Border.base.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(-strokeWidth / 2f, -strokeWidth / 2f),
        size = Size(size.width + strokeWidth, size.height + strokeWidth),
        cornerRadius = CornerRadius((size.height + strokeWidth) / 2f),
        style = Stroke(width = strokeWidth),
    )
}

/** A borderless text button that brightens from `secondaryText` to
 *  `primaryText` on hover. */
@Composable
fun PlainButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MacType.body,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Text(
        text = title,
        color = if (hovered) colors.primaryText else colors.secondaryText,
        style = style,
        maxLines = 1,
        modifier = modifier
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
    )
}

/**
 * A compact button with a wash fill that deepens on hover and a thin wash border. [capsule] picks
 * a full capsule and wider padding instead of a small rounded rect.
 */
@Composable
fun BorderedSmallButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    capsule: Boolean = false,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Full capsule, or a rounded rect at `Corner.sm`.
    val shape: Shape = if (capsule) CircleShape else RoundedCornerShape(MacTokens.Corner.sm)
    // The height is only a minimum, so larger text can grow the button. The border uses the same
    // shape as the clip, so its stroke follows the rounded edge.
    Box(
        modifier = modifier
            .heightIn(min = MacTokens.Button.borderedSmallHeight)
            .clip(shape)
            .background(colors.wash(if (hovered) 0.15f else 0.1f))
            .border(width = MacTokens.Border.thin, color = colors.wash(0.2f), shape = shape)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (capsule) MacTokens.Spacing.md else MacTokens.Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = colors.primaryText,
            style = MacType.captionMedium,
            maxLines = 1,
        )
    }
}

/** A circular glass button of [diameter]; [content] receives the hover state. */
@Composable
fun GlassCircle(
    diameter: Dp,
    label: String,
    onClick: () -> Unit,
    inline: Boolean = false,
    content: @Composable (Boolean) -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = tween(durationMillis = 100),
    )
    // Inline circles use a light wash and no border. Other circles use card backgrounds in light
    // mode and an onDark wash in dark mode, each stepping up on hover.
    val background = if (inline) (if (hovered) colors.wash(0.10f) else colors.wash(0.05f))
    else if (colors.isLight) (if (hovered) colors.cardBackgroundElevated else colors.cardBackground)
    else colors.onDark(if (hovered) 0.15f else 0.10f)
    // The modifier chain starts fresh because GlassCircle takes no modifier, so callers position
    // it by wrapping it (OrgoBackButton uses a Box). The semantics label sits on the clickable
    // circle.
    Box(
        modifier = Modifier
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .size(diameter)
            .clip(CircleShape)
            .background(background)
            .let { node ->
                if (inline) node
                else node.border(MacTokens.Border.base, colors.capsuleBorder, CircleShape)
            }
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content(hovered) }
}

/** Back control: a glass circle ([BackButtonStyle.Circle]) or a capsule with a
 *  chevron and title ([BackButtonStyle.Pill]). */
@Composable
fun OrgoBackButton(
    style: BackButtonStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    when (style) {
        BackButtonStyle.Circle ->
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // "Back" becomes the circle's accessibility description.
            GlassCircle(MacTokens.Chrome.circleDiameter, "Back", onClick) {
                MacGlyph(
                    MacGlyphs.chevronLeft,
                    MacTokens.Chrome.circleChevron,
                    colors.primaryText,
                )
            }
        }
        is BackButtonStyle.Pill -> {
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        val pressed by interaction.collectIsPressedAsState()
        // The pill has no enabled state, so it always scales on press.
        val scale by animateFloatAsState(
            targetValue = if (pressed) 0.95f else 1f,
            animationSpec = tween(durationMillis = 100),
        )
        val foreground = if (colors.isLight) colors.primaryText else colors.onDark(0.95f)
        val fill = if (colors.isLight) colors.cardBackgroundElevated
        else colors.onDark(if (hovered) 0.20f else 0.14f)
        val border = if (colors.isLight) colors.capsuleBorder else colors.onDark(0.16f)
        // The shadow is drawn outside the shape only, and its coverage follows the fill's alpha,
        // so a fainter dark-mode fill casts a fainter shadow that does not show through the
        // capsule.
        Row(
            modifier = modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .macShadow(
                    colors.shadow,
                    MacTokens.Shadow.radius,
                    MacTokens.Shadow.y,
                    coverage = fill.alpha,
                    behindOnly = true,
                )
                .clip(CircleShape)
                .background(fill)
                .border(MacTokens.Border.base, border, CircleShape)
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(
                    start = MacTokens.Spacing.xsPlus,
                    end = MacTokens.Spacing.md,
                    top = MacTokens.Spacing.mdPlus,
                    bottom = MacTokens.Spacing.mdPlus,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            MacGlyph(
                glyph = MacGlyphs.chevronLeft,
                size = MacTokens.Chrome.pillChevron,
                tint = foreground,
            )
            Text(
                text = style.title,
                color = foreground,
                style = MacType.backPill,
                maxLines = 1,
            )
            // This takes any width the caller's modifier gives beyond the content, keeping the
            // chevron and title at the start edge.
            Spacer(Modifier.weight(1f))
        }
        }
    }
}

/** Close button: an xmark in a [GlassCircle], smaller when [inline]. [tint]
 *  overrides the resting glyph color; hover always shows `primaryText`. */
@Composable
fun OrgoGlassCloseButton(
    label: String,
    onClick: () -> Unit,
    inline: Boolean = false,
    tint: Color? = null,
) {
    val colors = Mac.colors
    // Inline close buttons use their own smaller diameter and glyph. Otherwise the xmark reuses
    // the back chevron's size, so both circles match.
    val diameter = if (inline) MacTokens.Chrome.inlineCloseDiameter else MacTokens.Chrome.circleDiameter
    val xmark = if (inline) MacTokens.Chrome.inlineCloseGlyph else MacTokens.Chrome.circleChevron
    GlassCircle(diameter, label, onClick, inline) { hovered ->
        val resting = tint ?: if (inline) colors.secondaryText else colors.primaryText
        MacGlyph(MacGlyphs.xmark, xmark, if (hovered) colors.primaryText else resting)
    }
}

/** Page header row: optional back circle, the page title, and optional trailing
 *  content. */
@Composable
fun OrgoPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The minimum height equals the back circle's diameter, so the header keeps the same height
    // with or without a back button.
    Row(
        modifier = modifier.heightIn(min = MacTokens.Chrome.circleDiameter),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        if (onBack != null) OrgoBackButton(BackButtonStyle.Circle, onBack)
        // The weighted title takes the remaining width, so trailing content stays at the end and a
        // long title ellipsizes instead of pushing it out.
        PageTitle(title, Modifier.weight(1f))
        trailing?.invoke(this)
    }
}

/** Single-line, ellipsized page title marked as a heading for accessibility. */
@Composable
fun PageTitle(title: String, modifier: Modifier = Modifier) = Text(
    text = title,
    color = Mac.colors.ink(),
    style = MacType.pageTitle,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    modifier = modifier.semantics { heading() },
)
