package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics

// A selectable row with a glyph, a title, an optional badge and a subtitle.
@Composable
private fun PathRow(
    glyph: ImageVector,
    signal: OnboardingSignal,
    title: String,
    subtitle: String,
    badge: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // One hue, taken from the signal and the current palette, tints the icon tile, the badge and
    // the selected checkmark, so all three stay matched.
    val hue = signal.hue(colors)
    // Remembered so the same interaction source survives recomposition; with indication = null the
    // row shows no press or hover overlay, and the trailing glyph alone signals selection.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, role = Role.RadioButton, onClick = onClick)
            .semantics { pathRowSemanticsLambda(title, subtitle, selected, this) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(OnboardingTokens.d36)
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(hue.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { MacGlyph(glyph, MacTokens.IconSize.mdPlus, hue) }
        // Weight 1f gives the text column all leftover width, which keeps the trailing glyph
        // pinned to the end edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = OnboardingType.title3Bold, color = colors.ink())
                // Only a null badge is skipped; an empty string still draws an empty tinted pill.
                if (badge != null) Text(
                    badge,
                    color = signal.text(colors),
                    style = OnboardingType.smallSemibold,
                    modifier = Modifier.clip(CircleShape)
                        .background(hue.copy(alpha = 0.15f))
                        .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
                )
            }
            Text(subtitle, style = OnboardingType.callout, color = colors.ink(0.75f))
        }
        // Unselected rows show an outline circle in ink at 0.3 alpha.
        MacGlyph(
            if (selected) IntegrationGlyphs.checkmarkCircleFill else OnboardingGlyphs.circle,
            MacTokens.IconSize.lg,
            if (selected) hue else colors.ink(0.3f),
        )
    }
}
