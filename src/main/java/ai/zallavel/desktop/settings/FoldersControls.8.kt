package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.liquidGlass
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * Pill-shaped text button. Light mode uses the liquid-glass surface with a card border; dark mode
 * uses a clipped pill with two borders. When disabled it is dimmed to 40% and ignores hover and
 * clicks.
 */
@Composable
internal fun liquidGlassTextButtonContent(
    scale: State<Float>,
    enabled: Boolean,
    colors: ai.zallavel.desktop.theme.MacPalette,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    hovered: State<Boolean>,
    label: String,
) {
    val shape = CircleShape
    // Order matters. Hoverable and clickable come after the background and borders, so the whole
    // pill is the hit target and the trailing horizontal padding sits inside it. Indication is
    // null, so feedback comes only from scale, fill and alpha.
    val mod =
        Modifier
            .graphicsLayer {
                // Reading scale inside the layer block means a change only redraws the layer.
                // Layout and the fixed height stay put.
                scaleX = scale.value
                scaleY = scale.value
            }
            .alpha(if (enabled) 1f else 0.4f)
            .height(NamingFoldersTokens.d28)
            .then(
                if (colors.isLight) {
                    Modifier.liquidGlass(
                        colors,
                        shape,
                        if (hovered.value && enabled) {
                            colors.cardBackgroundElevated
                        } else {
                            colors.cardBackground
                        },
                    ).border(MacTokens.Border.base, colors.cardBorder, shape)
                } else {
                    // Dark mode: clipped pill with an outer ring and an inset edge border.
                    Modifier
                        .clip(shape)
                        .background(NamingFoldersColors.glassButtonFill(hovered.value && enabled))
                        .border(MacTokens.Border.base, NamingFoldersColors.glassButtonRing, shape)
                        .padding(MacTokens.Border.base)
                        .border(MacTokens.Border.base, NamingFoldersColors.glassButtonEdge, shape)
                },
            )
            .hoverable(
                interactionSource = interaction,
                enabled = enabled,
            ).clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ).padding(horizontal = MacTokens.Spacing.md)
    Box(
        modifier = mod,
        contentAlignment = Alignment.Center,
    ) {
        // One line keeps the label inside the fixed pill height.
        Text(
            text = label,
            color = colors.primaryText,
            maxLines = 1,
            style = MacType.subheadline.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Round, icon-only trash button. The tooltip text becomes its accessibility description.
 */
@Composable
internal fun trashIconButtonContent(
    scale: State<Float>,
    enabled: Boolean,
    colors: ai.zallavel.desktop.theme.MacPalette,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    tooltip: String,
    hovered: State<Boolean>,
) {
    // The fixed square size comes before the clip, so the clip yields a full circle.
    Box(
        modifier =
            Modifier
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                }.alpha(
                    when {
                        // Disabled takes precedence, so a hovered disabled button stays at 40%.
                        !enabled -> 0.4f
                        hovered.value -> 0.9f
                        else -> 1f
                    },
                ).size(NamingFoldersTokens.d28)
                .clip(CircleShape)
                .background(NamingFoldersColors.trashFill(colors))
                .hoverable(
                    interactionSource = interaction,
                    enabled = enabled,
                ).clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics { contentDescription = tooltip },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            MacGlyphs.trash,
            MacTokens.IconSize.sm,
            colors.onFill,
        )
    }
}
