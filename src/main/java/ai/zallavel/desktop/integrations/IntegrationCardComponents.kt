package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacTokens.Border
import ai.zallavel.desktop.theme.MacTokens.Corner
import ai.zallavel.desktop.theme.MacTokens.IconSize
import ai.zallavel.desktop.theme.MacTokens.Modal
import ai.zallavel.desktop.theme.MacTokens.Spacing
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A bordered, rounded card whose content is laid out in a column.
@Composable
fun IntegrationCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Modifier order matters here. The caller's modifier wraps everything. Clip comes before
    // background so the fill keeps the rounded corners, and the border reuses the same shape.
    // Padding comes last so the content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.base, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Small label chip. */
@Composable
internal fun IntegrationChip(
    text: String,
    fg: Color,
    bg: Color,
    mono: Boolean = false,
) {
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Clip comes before background so the chip colour is rounded. The padding follows so that
    // colour also fills the space around the text.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = fg,
            style = if (mono) MacType.monoCaption else MacType.caption,
        )
    }
}

// Card header: an icon column, the title and a trailing badge pushed to the end.
@Composable
fun IntegrationCardHeader(
    title: String,
    glyph: ImageVector,
    brand: Color,
    badge: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width column with the glyph centred keeps titles aligned across cards, whatever
        // each glyph's own width.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                glyph = glyph,
                size = MacTokens.IconSize.md,
                tint = brand,
            )
        }
        Text(
            text = title,
            color = Mac.colors.primaryText,
            style = MacType.cardTitle,
            modifier = Modifier.semantics {
                // Marks the title as a heading so screen readers can jump from card to card.
                heading()
            },
        )
        // Takes all leftover width so the badge lands at the trailing edge. Because of spacedBy,
        // the spacer also gets an sm gap on each side.
        Spacer(modifier = Modifier.weight(1f))
        badge()
    }
}

@Composable
fun IntegrationCardDescription(text: String) {
    Text(
        text = text,
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
    )
}

/**
 * The opt-in is needed because TooltipArea is experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun IntegrationStatusBadge(
    text: String,
    indicator: IntegrationBadgeIndicator,
    tint: Color,
    tooltip: String? = null,
) {
    val colors = Mac.colors
    // The badge is held as a composable lambda so the tooltip and bare branches render the same
    // content.
    val badge = @Composable { StatusBadgeContent(tint, indicator, colors, text) }

    // Without help text the badge is shown bare; otherwise it gets a hover tooltip.
    if (tooltip.isNullOrEmpty()) {
        StatusBadgeSlot(badge)
    } else {
        TooltipArea(
            tooltip = {
                StatusBadgeTooltip(tooltip)
            },
        ) {
            badge()
        }
    }
}

@Composable
fun IntegrationTooltip(text: String) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(Corner.xs)
    // Clipping before the background gives the fill the rounded shape, and the border reuses that
    // shape so the outline matches. widthIn caps the width at Modal.mediumWidth, so long help text
    // wraps instead of widening the tooltip.
    Text(
        text = text,
        color = colors.primaryText,
        style = MacType.caption,
        modifier =
            Modifier
                .widthIn(max = Modal.mediumWidth)
                .clip(shape)
                .background(colors.menuSurface)
                .border(Border.thin, colors.mediumBorder, shape)
                .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
    )
}

@Composable
internal fun IntegrationSpinner(
    size: Dp = IconSize.base,
    modifier: Modifier = Modifier,
) {
    // Both parameters pass straight through, so this spinner looks the same as OnboardingSpinner.
    OnboardingSpinner(size = size, modifier = modifier)
}

/**
 * Fills the width with at least the row minimum height. Style picks the background tint and an
 * optional solid or dashed 1px border.
 */
@Composable
fun IntegrationContentRow(
    style: IntegrationContentRowStyle = IntegrationContentRowStyle.Filled,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    val bg = when (style) {
        IntegrationContentRowStyle.Empty,
        IntegrationContentRowStyle.Filled -> c.cardBackgroundElevated
        IntegrationContentRowStyle.Warning -> c.iconWarning.copy(alpha = 0.10f)
        IntegrationContentRowStyle.Error -> c.iconError.copy(alpha = 0.10f)
        is IntegrationContentRowStyle.Needed -> style.color.copy(alpha = 0.08f)
    }
    // The second value of the pair is the dashed flag. Null means no border, so Empty and Filled
    // differ only by the dashed stroke.
    val stroke = when (style) {
        IntegrationContentRowStyle.Empty -> c.tertiaryText.copy(alpha = 0.30f) to true
        IntegrationContentRowStyle.Filled -> null
        IntegrationContentRowStyle.Warning -> c.iconWarning.copy(alpha = 0.40f) to false
        IntegrationContentRowStyle.Error -> c.iconError.copy(alpha = 0.40f) to false
        is IntegrationContentRowStyle.Needed -> style.color.copy(alpha = 0.80f) to true
    }
    // Clip comes before background and border, so both follow the rounded corners. The straight
    // border edges are cut off at each corner.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = IntegrationTokens.Size.rowMinHeight)
            .clip(shape)
            .background(bg)
            .then(
                if (stroke != null) Modifier.strokeBorder(stroke.first, stroke.second)
                else Modifier
            )
            .padding(horizontal = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// ================================================================
// 2. IntegrationLeadIcon primitive
// ================================================================

/**
 * Leading icon for integration cards / rows.
 */
@Composable
fun IntegrationLeadIcon(
    glyph: ImageVector,
    style: IntegrationLeadIconStyle,
) {
    val c = Mac.colors
    val tintColor = when (style) {
        IntegrationLeadIconStyle.Normal -> c.secondaryText
        IntegrationLeadIconStyle.Success -> c.iconSuccess
        IntegrationLeadIconStyle.Warning -> c.iconWarning
        IntegrationLeadIconStyle.Error -> c.iconError
    }
    // The fixed-width column keeps leading icons aligned across rows, whatever the glyph's width.
    Box(
        modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.md,
            tint = tintColor,
        )
    }
}

/**
 * Draws a 1px stroked border at the modifier's bounds, either solid or dashed.
 */
private fun Modifier.strokeBorder(color: androidx.compose.ui.graphics.Color, dashed: Boolean): Modifier =
    this.drawWithContent {
        // Content is drawn first, so the border paints over the row's children.
        drawContent()
        val strokePx = 1f
        // Every edge is offset by half the stroke width from the bounds.
        val inset = strokePx / 2f
        val w = size.width
        val h = size.height
        if (dashed) {
            // Dashed effect approximated by drawing short segments with gaps along each edge.
            val seg = 8f
            val gap = 4f
            var x = 0f
            // A zero width or height skips the loop, so nothing is drawn on that axis.
            while (x < w) {
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(x, inset), size = androidx.compose.ui.geometry.Size((seg).coerceAtMost(w - x), strokePx))
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(x, h - inset - strokePx), size = androidx.compose.ui.geometry.Size((seg).coerceAtMost(w - x), strokePx))
                x += seg + gap
            }
            var y = 0f
            while (y < h) {
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, y), size = androidx.compose.ui.geometry.Size(strokePx, (seg).coerceAtMost(h - y)))
                drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(w - inset - strokePx, y), size = androidx.compose.ui.geometry.Size(strokePx, (seg).coerceAtMost(h - y)))
                y += seg + gap
            }
        } else {
            // The four solid edges overlap at the corners. The horizontal edges are w - 1 wide.
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = androidx.compose.ui.geometry.Size(w - 2*inset, strokePx))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, h - inset - strokePx), size = androidx.compose.ui.geometry.Size(w - 2*inset, strokePx))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = androidx.compose.ui.geometry.Size(strokePx, h - 2*inset))
            drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(w - inset - strokePx, inset), size = androidx.compose.ui.geometry.Size(strokePx, h - 2*inset))
        }
    }

/**
 * Single-line title with an optional single-line caption beneath it, both
 * middle-ellipsized when too long.
 */
@Composable
fun IntegrationIdentBlock(
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    titleIsMonospace: Boolean = false,
) {
    val c = Mac.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        horizontalAlignment = Alignment.Start,
    ) {
        // MiddleEllipsis keeps both the start and the end of a long title visible, which suits
        // monospace identifiers. softWrap false keeps the text on one line for the ellipsis.
        Text(
            text = title,
            color = c.primaryText,
            style = if (titleIsMonospace) MacType.mono else MacType.bodySemibold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.MiddleEllipsis,
        )
        // A null subtitle emits no second Text, so no xxs gap is added below the title.
        subtitle?.let {
            Text(
                text = it,
                color = c.secondaryText,
                style = MacType.caption,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.MiddleEllipsis,
            )
        }
    }
}

/**
 * The circular initials glyph: the given [initials] centered on an elevated
 * card-background circle.
 */
@Composable
fun IntegrationAvatar(initials: String) {
    val c = Mac.colors
    // Clip comes before background so the fill is painted inside the circle; with the order
    // reversed, the square background would show around the clip.
    Box(
        modifier =
            Modifier
                .size(IntegrationTokens.Size.avatar)
                .clip(CircleShape)
                .background(c.cardBackgroundElevated),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = c.secondaryText,
            style = MacType.captionSemibold,
        )
    }
}

// Stat tile: an icon, a count and a label in a rounded card, with skeleton
// placeholders drawn when the count is missing.
@Composable
internal fun IntegrationStatTile(
    icon: ImageVector,
    count: String?,
    label: String,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(c.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        MacGlyph(icon, MacTokens.IconSize.md, c.secondaryText)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A null count means loading: the label is hidden too, and both lines become skeleton
            // bars. An empty string still takes this branch and renders blank text.
            if (count != null) {
                // One line each keeps the tile's height steady for long counts or labels.
                Text(text = count, style = MacType.body.copy(fontSize = MacTokens.FontSize.title3, fontWeight = FontWeight.Bold), color = c.primaryText, maxLines = 1)
                Text(text = label, style = MacType.caption, color = c.secondaryText, maxLines = 1)
            } else {
                // Skeleton loading placeholders
                Box(
                    modifier = Modifier
                        .size(
                            IntegrationTokens.Size.skeletonCountWidth,
                            IntegrationTokens.Size.skeletonCountHeight,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.xs))
                        .background(c.secondaryText.copy(alpha = 0.2f)),
                )
                // Padding comes before size, so the gap sits outside the bar and the clipped,
                // tinted area keeps the full skeleton dimensions.
                Box(
                    modifier = Modifier
                        .padding(top = MacTokens.Spacing.xs)
                        .size(
                            IntegrationTokens.Size.skeletonLabelWidth,
                            IntegrationTokens.Size.skeletonLabelHeight,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.xs))
                        .background(c.secondaryText.copy(alpha = 0.15f)),
                )
            }
        }
        // Takes the leftover width so the icon and text stay at the start. This only has an effect
        // when the caller's modifier gives the row a bounded width.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Link row: the text followed by an up-right arrow glyph, both tinted with the link color.
 * Clicking it opens [url]; failures to open are ignored.
 */
@Composable
fun IntegrationLink(
    text: String,
    url: String,
    style: TextStyle,
    arrowSize: Dp,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    val color = arrLinkColor
    // Remembered so the same source survives recomposition; with indication set to null, pressing
    // the row shows no ripple or highlight.
    val interactionSource = remember { MutableInteractionSource() }
    // The lambda ends with Unit so it matches onClick's () -> Unit type instead of returning the
    // Result from runCatching. Keying remember on uriHandler and url rebuilds it only when either
    // changes, so a new url is never opened through a stale closure.
    val openLink = remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) }; Unit } }
    Row(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = openLink,
            )
            .semantics(mergeDescendants = true) { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Text(text, color = color, style = style)
        MacGlyph(MacGlyphs.arrowUpRight, size = arrowSize, tint = color)
    }
}

/** Small caption-font section header. */
@Composable
fun IntegrationSectionLabel(text: String) {
    // The 0.8 alpha dims the secondary text color a step further.
    Text(
        text = text,
        style = MacType.caption,
        color = Mac.colors.secondaryText,
        modifier = Modifier.alpha(0.8f),
    )
}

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

/**
 * Thin wrapper over IntegrationPlainButton. Title, leading and trailing are optional and forwarded
 * unchanged.
 */
@Composable
fun IntegrationCompactButton(
    onClick: () -> Unit,
    title: String? = null,
    trailing: ImageVector? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    leading: ImageVector? = null,
) = IntegrationPlainButton(
    title = title,
    leading = leading,
    trailing = trailing,
    contentDescription = contentDescription,
    enabled = enabled,
    onClick = onClick,
)

/**
 * Differs from a plain titled button only by passing destructive = true.
 */
@Composable
fun IntegrationDestructiveButton(
    title: String,
    onClick: () -> Unit,
) = IntegrationPlainButton(
    title = title,
    destructive = true,
    onClick = onClick,
)

@Composable
fun IntegrationPrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: SolidButtonSize = SolidButtonSize.Standard,
    enabled: Boolean = true,
    leading: ImageVector? = null,
) {
    // Only the enabled state gets the prominent SolidButton. Modifier, size and leading are passed
    // to both branches so the button keeps the same layout when it toggles.
    if (enabled) {
        SolidButton(
            label = title,
            modifier = modifier,
            kind = SolidButtonKind.Prominent,
            size = size,
            leading = leading,
            onClick = onClick,
        )
    } else {
        // A disabled primary action falls back to the plain button look.
        IntegrationPlainButton(
            title = title,
            modifier = modifier,
            size = size,
            leading = leading,
            enabled = false,
            onClick = onClick,
        )
    }
}

/** Coloured pill surface with an indicator and a label; the badge's semantics are merged. */
@Composable
private fun StatusBadgeContent(
    tintColor: Color,
    indicator: IntegrationBadgeIndicator,
    colors: MacPalette,
    label: String,
) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(tintColor.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xs)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        when (indicator) {
            is IntegrationBadgeIndicator.Dot -> Box(
                Modifier
                    .size(IntegrationTokens.Size.statusDot)
                    .clip(CircleShape)
                    .background(indicator.color),
            )
            IntegrationBadgeIndicator.Spinner -> IntegrationSpinner(
                size = MacTokens.IconSize.xs,
                modifier = Modifier.scale(0.7f),
            )
        }
        Text(text = label, style = MacType.captionSemibold, color = colors.secondaryText)
    }
}

@Composable
private fun StatusBadgeTooltip(help: String) =
    IntegrationTooltip(help)

@Composable
private fun StatusBadgeSlot(badge: @Composable () -> Unit) =
    badge()

/** Draws the content, then strokes a rounded outline inset by half the stroke width so it
 *  stays inside the bounds; the outline is dashed when [dashed] is set. */
private fun ContentDrawScope.strokeBorderDraw(color: Color, dashed: Boolean) {
    // Content is drawn first so the border paints over it.
    drawContent()
    val strokePx = MacTokens.Border.base.toPx()
    val inset = strokePx / 2f
    // The radius is reduced by the same inset so the stroke's outer edge follows the Corner.md
    // curve of the bounds; e.g. a 1px stroke with an 8px corner gives a 7.5px path radius.
    val corner = CornerRadius(
        MacTokens.Corner.md.toPx() - inset,
        MacTokens.Corner.md.toPx() - inset,
    )
    // The rect shrinks by the full stroke width, half per side, so the stroke's outer edge lands
    // exactly on the bounds.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokePx, size.height - strokePx),
        cornerRadius = corner,
        style = Stroke(
            width = strokePx,
            pathEffect = if (dashed) PathEffect.dashPathEffect(
                floatArrayOf(IntegrationTokens.Size.dashOn.toPx(), IntegrationTokens.Size.dashOff.toPx()),
            ) else null,
        ),
    )
}

@Composable
fun IntegrationStatTileGrid(tiles: List<IntegrationStat>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Equal weights split the remaining width evenly after the sm gaps; an empty list leaves
        // an empty row.
        tiles.forEach { stat ->
            IntegrationStatTile(
                icon = stat.icon,
                count = stat.count,
                label = stat.label,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
fun IntegrationProgressBar(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.xs)

    val transition = rememberInfiniteTransition(label = "integrationProgress")
    // Restart snaps progress back to 0 after each 1200 ms sweep, so the segment jumps back to the
    // left edge instead of sweeping back.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1200,
                easing = FastOutSlowInEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "integrationProgressOffset",
    )

    // maxWidth from the constraints sizes both the segment and its offset, and the track's clip
    // hides whatever slides past the right edge. On a 200dp track the segment is 60dp wide; at
    // progress 0.5 it starts at 100dp, and at 1.0 it lies entirely outside the track.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(IntegrationTokens.Size.progressBarHeight)
            .clip(shape)
            .background(colors.secondaryText.copy(alpha = 0.2f)),
    ) {
        // Indicator segment that sweeps across the track once per cycle.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(maxWidth * 0.3f)
                .offset(x = maxWidth * progress)
                .clip(shape)
                .background(colors.secondaryText),
        )
    }
}

@Composable
fun IntegrationCardFooter(
    learnMoreText: String,
    learnMoreURL: String,
) {
    IntegrationLink(
        text = learnMoreText,
        url = learnMoreURL,
        style = MacType.caption,
        arrowSize = MacTokens.IconSize.xs,
        modifier = Modifier.padding(top = MacTokens.Spacing.xs),
    )
}
