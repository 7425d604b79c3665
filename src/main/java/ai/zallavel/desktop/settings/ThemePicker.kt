package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.AppTheme
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacPalettes
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/** Maps an app theme to the matching palette kind. */
fun AppTheme.kind(): MacThemeKind = when (this) {
    // This exhaustive when fails to compile if an AppTheme entry is added without a mapping.
    AppTheme.PURPLE -> MacThemeKind.Purple
    AppTheme.DARK -> MacThemeKind.Dark
    AppTheme.LIGHT -> MacThemeKind.Light
}

/**
 * Used both as the visible label and in the accessibility strings, so a rename changes both.
 */
private val AppTheme.title: String
    get() = when (this) {
        AppTheme.PURPLE -> "Purple"
        AppTheme.DARK -> "Dark"
        AppTheme.LIGHT -> "Light"
    }

/** The app themes, rendered as selectable miniature previews. */
@Composable
fun ThemePicker(
    selected: AppTheme,
    onSelect: (AppTheme) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards follow the enum's declaration order, and weight(1f) gives each an equal share of
        // the row width.
        AppTheme.entries.forEach { theme ->
            ThemePreviewCard(
                theme = theme,
                isSelected = theme == selected,
                onClick = { onSelect(theme) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ThemePreviewCard(
    theme: AppTheme,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = Mac.colors
    // Shared by hoverable and clickable, so one source drives both the hover scale and click
    // tracking; indication = null below suppresses the ripple.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Hover enlarges the card by 2% with a slightly bouncy spring. The scale is applied after
    // aspectRatio, so only drawing grows and neighbouring cards do not shift.
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.02f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f),
    )
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    // The glow follows the current app palette (black on light, white on dark) so it contrasts
    // with the settings background, not with the previewed theme.
    val glowColor = if (colors.isLight) MacColors.black else MacColors.white

    Column(
        modifier
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.RadioButton, onClick = onClick,
            )
            .semantics {
                selected = isSelected
                contentDescription = "${theme.title} theme"
                // Reports the same action as the clickable to accessibility services with a spoken
                // label; returning true marks the action as handled.
                onClick(label = "Activate to switch to ${theme.title} theme") { onClick(); true }
            },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(MINIATURE_ASPECT)
                .scale(scale)
                // Glow only on the selected card.
                .then(
                    if (isSelected) Modifier.macShadow(
                        glowColor.copy(alpha = 0.5f),
                        MacTokens.Dimension.themeGlow,
                        MacTokens.Dimension.none,
                        shape,
                    )
                    else Modifier
                )
                .clip(shape)
                .border(MacTokens.Border.base, MacColors.accent.copy(alpha = 0.6f), shape)
                .then(
                    if (isSelected) Modifier.border(MacTokens.Dimension.themeSelectedStroke, MacColors.accent, shape)
                    else Modifier
                ),
        ) {
            // Each card draws with its own theme's palette, so all three previews show together
            // regardless of the active theme.
            ThemeMiniature(MacPalettes.of(theme.kind()))
        }
        Text(
            theme.title,
            style = MacType.body.copy(
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            ),
            color = colors.primaryText,
        )
    }
}

/**
 * Hand-drawn stand-in for a tiny app window: a blue → purple diagonal gradient backdrop, a
 * sidebar (header bar, nav rows, outlined footer pill) and a content column (title bar plus two
 * panels). Everything is positioned and sized proportionally from the miniature's width/height.
 * Colors come from the passed palette `p`.
 */
@Composable
private fun ThemeMiniature(p: MacPalette) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both bounds are finite because the parent Box has fillMaxWidth plus aspectRatio.
        val w = maxWidth
        val h = maxHeight
        val pad = h * PAD                                    // padding around the window
        val side = w * RAIL                                  // sidebar share of the window (small)
        val gap = w * GAP                                    // sidebar → content gap
        // Horizontal padding is applied on both sides, so pad*2 + side + gap + inset equals w. For
        // example, w = 127dp and h = 100dp gives pad 7, side 31.75, gap 3.81 and inset 77.44.
        val inset = w - pad * 2 - side - gap                 // content card width
        val windowH = h - pad * 2
        // Gradient endpoints are given in pixels.
        val pxW = constraints.maxWidth.toFloat()
        // Brush.linearGradient takes pixel offsets, so the constraints are read in pixels rather
        // than the Dp values above. The gradient runs from bottom-left to top-right.
        val pxH = constraints.maxHeight.toFloat()
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(p.brandBlue, p.brandPurple),
                        start = Offset(0f, pxH),            // bottom-left
                        end = Offset(pxW, 0f),              // top-right
                    )
                ),
        )
        Row(
            Modifier.padding(pad),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Sidebar: a filled card with a hairline border holding the nav bars.
            Column(
                Modifier
                    .width(side)
                    .height(windowH)
                    .clip(RoundedCornerShape(MacTokens.Corner.sm))
                    .background(p.cardBackground)
                    .border(MacTokens.Border.thin, p.cardBorder, RoundedCornerShape(MacTokens.Corner.sm))
                    .padding(windowH * 0.06f),
                verticalArrangement = Arrangement.spacedBy(windowH * 0.055f),
                horizontalAlignment = Alignment.Start,
            ) {
                // Sidebar width minus its padding on both sides. With side 31.75dp and windowH
                // 86dp this gives 31.75 − 10.32 = 21.43dp.
                val innerW = side - windowH * 0.06f * 2
                // Section header (wide accent label) + 6 faded nav rows + floating footer —
                // each a small rounded pill.
                Bar(innerW * 0.60f, h * 0.05f, p.accentFill)
                // One nav row is drawn per entry, so the list length sets the row count.
                for (share in RAIL_BARS) {
                    Bar(innerW * share, h * 0.04f, p.tertiaryText)
                }
                // Takes all remaining height and pins the footer pill to the bottom. This works
                // because the Column has a fixed height(windowH).
                Spacer(Modifier.weight(1f))
                // Floating footer pill: hairline-bordered, no fill.
                Box(
                    Modifier
                        .size(innerW * 0.78f, h * 0.085f)
                        .border(MacTokens.Border.thin, p.tertiaryText.copy(alpha = 0.3f), CircleShape),
                )
            }
            // Content: a wide bar as the page title, then two panels.
            Column(
                Modifier.width(inset),
                verticalArrangement = Arrangement.spacedBy(h * 0.06f),
                horizontalAlignment = Alignment.Start,
            ) {
                Bar(inset * 0.52f, h * 0.05f, p.primaryText)
                MiniPanel(p, inset, h * 0.30f, accentHero = false)
                // Heights 0.30h and 0.24h plus the title bar and two 0.06h gaps come to 0.71h,
                // which fits within windowH at 0.86h.
                MiniPanel(p, inset, h * 0.24f, accentHero = true)
            }
        }
    }
}

/** A content panel: a title bar and a row with a label line plus an optional right-side accent block. */
@Composable
private fun MiniPanel(p: MacPalette, pw: Dp, ph: Dp, accentHero: Boolean) {
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    Column(
        Modifier
            .width(pw)
            .height(ph)
            .clip(shape)
            .background(p.cardBackground)
            .border(MacTokens.Border.thin, p.cardBorder, shape)
            .padding(ph * 0.18f),
        verticalArrangement = Arrangement.spacedBy(ph * 0.20f),
        horizontalAlignment = Alignment.Start,
    ) {
        Bar(pw * 0.52f, ph * 0.13f, p.primaryText)      // title row
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(pw * 0.05f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Bar(pw * (if (accentHero) 0.30f else 0.42f), ph * 0.13f, p.tertiaryText) // label line
            // Pushes the accent block to the right edge. Without the block, it only fills the
            // remaining width.
            Spacer(Modifier.weight(1f))
            if (accentHero) Bar(pw * 0.24f, ph * 0.22f, p.accentFill)   // accent hero block
        }
    }
}

/** A pill-shaped stand-in bar of the given size/colour. */
@Composable
private fun Bar(width: Dp, height: Dp, color: Color) {
    Box(
        Modifier
            .size(width, height)
            .clip(CircleShape)
            .background(color),
    )
}

// Proportional layout constants for the miniature window.
private const val MINIATURE_ASPECT = 1.2683983f // miniature width : height

private const val PAD = 0.07f               // window padding, % of miniature height
private const val RAIL = 0.25f              // sidebar width, % of window width
private const val GAP = 0.03f               // sidebar → content gap, % of window width
private const val CONTENT_SPACING = 0.06f   // vspace between content rows, % of miniature height

private const val TITLE_WIDTH = 0.52f       // static content-card title bar, % of content width
private const val BAR = 0.05f               // title / header bar height, % of miniature height
private const val PANEL_TALL = 0.30f        // top content panel height, % of window height
private const val PANEL_SHORT = 0.24f       // bottom content panel height, % of window height

private const val RAIL_SPACING = 0.055f     // vspace between sidebar nav bars, % of window height
private const val RAIL_PADDING = 0.06f      // inset inside the sidebar border, % of window height
private const val RAIL_ACCENT_WIDTH = 0.60f // section-header bar, % of sidebar inner width
private const val RAIL_BAR = 0.04f          // nav-row bar height, % of window height
private val RAIL_BARS = listOf(0.72f, 0.50f, 0.66f, 0.44f, 0.60f, 0.50f) // nav-row widths, % of inner width

private const val PILL_WIDTH = 0.78f        // floating footer pill width, % of sidebar inner width
private const val PILL_HEIGHT = 0.085f      // pill height, % of window height

private const val PANEL_SPACING = 0.20f     // vspace inside a content panel, % of panel height
private const val PANEL_PADDING = 0.18f     // content padding, % of panel height
private const val PANEL_TITLE = 0.52f       // title-row bar width, % of panel width
private const val PANEL_BAR = 0.13f         // title and label bar height, % of panel height
private const val PANEL_ROW_SPACING = 0.05f // hspace between meta cells, % of panel width
private const val PANEL_LINE_SHORT = 0.30f  // label line width beside the accent block, % of panel width
private const val PANEL_LINE_LONG = 0.42f   // label line width without the accent block, % of panel width
private const val PANEL_PILL_WIDTH = 0.24f  // accent block width, % of panel width
private const val PANEL_PILL_HEIGHT = 0.22f // accent hero block height, % of panel height
