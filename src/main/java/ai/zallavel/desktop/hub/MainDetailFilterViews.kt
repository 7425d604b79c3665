package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.MediaType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.style.TextOverflow

// ── Private data ────────────────────────────────────────────────────────────────

/** The three concrete media types shown as selectable rows. */
private val FILTER_ROWS: List<Triple<MediaType, String, ImageVector>> by lazy {
    // List order is the order of the rows under the divider. Any new entry needs a MediaType the
    // caller's countFor can answer for.
    listOf(
        Triple(MediaType.movie, "Movies", HubGlyphs.film),
        Triple(MediaType.series, "TV Shows", HubGlyphs.tv),
        Triple(MediaType.anime, "Anime", HubGlyphs.sparklesTv),
    )
}

// ── CardView ────────────────────────────────────────────────────────────────────

/**
 * Rounded content container: card fill, matching card border and a soft shadow via Mac tokens.
 */
@Composable
fun CardView(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow alpha follows the card fill's alpha, so a translucent card casts a fainter
    // shadow.
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Modifier order matters here: shadow, then clip, then fill, then border. The shadow stays
    // outside the clip, and the fill and border follow the rounded shape.
    Box(
        modifier = modifier
            .macShadow(
                color = colors.shadow,
                radius = MacTokens.Shadow.radius,
                y = MacTokens.Shadow.y,
                shape = shape,
                coverage = colors.cardBackground.alpha,
            )
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.base, colors.cardBorder, shape),
    ) {
        content()
    }
}

// ── FilterButtonView ────────────────────────────────────────────────────────────

/**
 * Round glass filter button — accent fill when a filter is active.
 *
 * In light schemes the glyph is dark on the glass surface and turns light only when active;
 * in dark schemes it always uses the on-fill color.
 */
@Composable
fun FilterButtonView(
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // The same interaction source drives hover tracking and clicks. The click has indication =
    // null, so hover is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // Active: accent in light, brand purple in dark. Inactive: glass fill.
    val base = if (isActive) {
        if (colors.isLight) colors.accent else colors.brandPurple
    } else {
        HubColors.glassFill(colors)
    }
    // Hover wash only on the inactive (glass) state; the active state has its own fill.
    val hoverTint by animateColorAsState(
        if (!isActive && hovered) colors.wash(0.05f) else Color.Transparent,
        animationSpec = tween(200),
    )
    // Light inactive: dark glyph on the glass; otherwise the on-fill color.
    val iconTint = when {
        // Active always takes onFill. Only the inactive state in a light scheme switches to the
        // dark glyph.
        isActive -> colors.onFill
        colors.isLight -> HubColors.iconPrimaryLight
        else -> colors.onFill
    }

    // Two backgrounds are stacked: the animated hover tint draws over the base fill. Both are
    // clipped to the circle first.
    Box(
        modifier = modifier
            .size(HubTokens.Dimension.filterButton)
            .clip(CircleShape)
            .background(base) // glass fill / accent when active
            .background(hoverTint) // hover wash (inactive only)
            .border(MacTokens.Border.thin, HubColors.glassStroke(colors), CircleShape)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The fixed inner box centers the glyph in a set area inside the round button.
        Box(modifier = Modifier.size(HubTokens.Dimension.filterGlyphBox), contentAlignment = Alignment.Center) {
            MacGlyph(
                HubGlyphs.line3HorizontalDecrease,
                size = MacTokens.IconSize.mdLarge,
                tint = iconTint,
                contentDescription = "Filter",
            )
        }
    }
}

// ── FilterMenuOverlay ──────────────────────────────────────────────────────────

/**
 * The quick-filter menu with a fixed width, rounded corners and the filter menu surface.
 *
 * Layout: All Media (selected only when [active] is null) → divider → Movies/TV Shows/Anime
 * (disabled and dimmed to 50% when the count is 0). Each row shows its count in a pill.
 */
@Composable
fun FilterMenuOverlay(
    totalCount: Int,
    countFor: (MediaType) -> Int,
    active: MediaType?,
    onSelect: (MediaType?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)

    // The shadow is applied before clip so it draws outside the rounded bounds. Moving it after
    // clip would cut it off.
    Column(
        modifier = modifier
            .width(HubTokens.Dimension.filterMenuWidth)
            .macShadow(
                color = colors.shadow,
                radius = HubTokens.Shadow.filterMenuRadius,
                y = HubTokens.Shadow.filterMenuY,
                shape = shape,
            )
            .clip(shape)
            .background(HubColors.filterMenuBackground(colors))
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // All Media stays enabled even when totalCount is 0, so the filter can always be cleared
        // by calling onSelect(null).
        FilterMenuItem(
            title = "All Media",
            glyph = HubGlyphs.squareGrid2x2,
            count = totalCount,
            isSelected = active == null,
            enabled = true,
            onClick = { onSelect(null) },
        )
        MenuDivider()
        // countFor is called once per type on every recomposition of the menu.
        FILTER_ROWS.forEach { (type, title, glyph) ->
            val count = countFor(type)
            // isSelected does not depend on enabled. If the active type drops to zero cards, its
            // row still shows the checkmark but cannot be tapped.
            FilterMenuItem(
                title = title,
                glyph = glyph,
                count = count,
                isSelected = active == type,
                // Only allow tapping areas that have cards.
                enabled = count > 0,
                onClick = { onSelect(type) },
            )
        }
    }
}

@Composable
private fun MenuDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm),
        thickness = MacTokens.Border.thin,
        color = HubTokens.Swatch.neutral.copy(alpha = 0.3f),
    )
}

@Composable
private fun FilterMenuItem(
    title: String,
    glyph: ImageVector,
    count: Int,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The hover fill only appears on rows that are enabled and not selected. It reuses the card
    // fill, so it matches the count pill.
    val hoverFill by animateColorAsState(
        if (hovered && enabled && !isSelected) colors.cardBackground else Color.Transparent,
        animationSpec = tween(150),
    )
    // Text and glyphs use the adaptive primary ink.
    val ink = colors.primaryText

    // This alpha dims the whole row, including the title and the count pill. The glyph is dimmed
    // again below, so a disabled glyph ends up at 0.5 × 0.5 = 0.25 opacity.
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(hoverFill)
            .hoverable(interaction, enabled)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(
                horizontal = MacTokens.Spacing.md,
                vertical = MacTokens.Spacing.smPlus,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkmark gutter — every row is indented so the check rides on the left.
        Box(modifier = Modifier.width(HubTokens.Dimension.filterMenuColumn), contentAlignment = Alignment.Center) {
            // The gutter box is always laid out, even when empty, so glyphs and titles line up
            // across all rows.
            if (isSelected) {
                MacGlyph(
                    glyph = MacGlyphs.checkmark,
                    size = MacTokens.IconSize.md,
                    tint = ink,
                )
            }
        }

        // Media glyph (fixed gutter so the Text aligns). Muted when the row can't be picked.
        Box(modifier = Modifier.width(HubTokens.Dimension.filterMenuColumn), contentAlignment = Alignment.Center) {
            // This is the second dimming step for a disabled row, applied on top of the row alpha
            // of 0.5.
            MacGlyph(
                glyph = glyph,
                size = MacTokens.IconSize.md,
                tint = if (enabled) ink else ink.copy(alpha = 0.5f),
            )
        }

        // The weight lets a long title shrink and ellipsize, and claims the leftover space so the
        // count pill sits at the trailing edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = HubType.body,
        )

        // The Spacer keeps at least xs of gap after the title.
        Spacer(
            Modifier
                .widthIn(min = MacTokens.Spacing.xs),
        )

        // Count pill on the card fill.
        Text(
            text = count.toString(),
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.cardBackground)
                .padding(
                    horizontal = MacTokens.Spacing.xsPlus,
                    vertical = MacTokens.Spacing.xxs,
                ),
            color = colors.tertiaryText,
            style = HubType.subheadlineMedium,
        )
    }
}
