package ai.zallavel.desktop.detail

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.floor

private val DC = DetailTokens.Colors

private val DT = DetailTokens.Type

private val layout = DetailTokens.Layout

/**
 * Spacing between cast cards. When more cards exist than fit, the leftover width beyond a
 * partial peek of the next card is spread over the gaps.
 */
internal fun castSpacing(visible: Dp, card: Dp, count: Int): Dp {
    val base = MacTokens.Spacing.base
    if (visible <= 0.dp) return base
    // Reserve a quarter card so a partial next card can show.
    val availableWidth = visible - card * 0.25f
    val itemPlusSpacing = card + base
    val visibleCards = floor(availableWidth / itemPlusSpacing).toInt()
    // Keep base spacing when no whole card fits or every card already fits.
    if (visibleCards < 1 || count <= visibleCards) return base
    val usedWidth = itemPlusSpacing * visibleCards
    val horizontalChrome = visible - usedWidth
    // Keep room for 0.6 of the next card as a peek and spread the rest over visibleCards gaps.
    // With base 10dp, card 100dp and visible 560dp, 4 cards use 440dp, 60dp remains, and spacing
    // becomes 25dp.
    val remainingForSpacing = horizontalChrome - card * 0.6f
    return if (remainingForSpacing > 0.dp) base + remainingForSpacing / visibleCards else base
}

/** Placeholder for a person without a profile image. */
@Composable
internal fun PersonPlaceholder() {
    // Semantics are cleared so screen readers skip this purely decorative glyph.
    Box(
        modifier = Modifier
            .size(layout.profileSize)
            .background(DC.lightOverlay, CircleShape)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = DetailGlyphs.personFill,
            size = DT.placeholderIconMedium,
            tint = DC.tertiaryText,
        )
    }
}
