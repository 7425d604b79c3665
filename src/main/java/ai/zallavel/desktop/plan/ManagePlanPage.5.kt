package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The per-tier feature list: one glyph and label row per feature bullet. */
@Composable
private fun FeatureList(tier: Tier) {
    val m = Mac.colors
    val text = PlanSurface.ink(m, 0.8f)
    val bullets = getFeatureBullets(tier)

    Column(
        modifier = Modifier.widthIn(max = MacTokens.Measure.prose),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        bullets.forEach { bullet ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                verticalAlignment = Alignment.Top,
                modifier = Modifier,
            ) {
                // The fixed-width box keeps every label starting at the same offset, whatever the
                // glyph's own width.
                Box(
                    modifier = Modifier.size(PlanTokens.d24, MacTokens.IconSize.md),
                    contentAlignment = Alignment.Center,
                ) {
                    MacGlyph(bullet.glyph, size = MacTokens.IconSize.md, tint = text)
                }
                Text(
                    text = bullet.label,
                    style = PlanType.subheadline,
                    color = PlanSurface.ink(m, 0.8f),
                )
            }
        }
    }
}

/**
 * The rounded percentage saved by the annual price over 12 months billed monthly.
 * Returns null when either price can't be read, the monthly price isn't positive,
 * or the annual price saves nothing.
 */
private fun annualSavingPercent(monthlyLabel: String, annualLabel: String?): Int? {
    val pct = annualSavingPercentAmount(monthlyLabel) ?: return null
    val year = annualLabel?.let { annualSavingPercentAmount(it) } ?: return null
    // Keeps the division below from using a zero or negative monthly price.
    if (pct <= 0.0) return null
    // Compares the annual price with twelve monthly payments. For example, 10 a month and 96 a
    // year gives 1 - 96/120 = 0.2, so 20.
    val raw = Math.round((1.0 - (year / (pct * 12.0))) * 100).toInt()
    // A saving that rounds to zero, or an annual price above twelve months, yields null.
    return raw.takeIf { it > 0 }
}
