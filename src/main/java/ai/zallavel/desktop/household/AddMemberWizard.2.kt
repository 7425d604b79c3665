package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics

// A row of dots, one per step; the dot at the current step is drawn in full ink.
@Composable
private fun ProgressDots(current: Int, total: Int, modifier: Modifier) {
    val colors = Mac.colors
    // The dots carry no semantics of their own, so this row-level description stands for all of
    // them.
    Row(
        modifier = modifier.semantics { progressDotsDescription(current, total) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Current is zero-based: index runs 0 until total, so current 2 of 4 fills the third dot.
        // A current outside that range fills none, and a total of zero or less draws nothing.
        repeat(total) { index ->
            val fill: Color = if (index == current) colors.ink()
            else colors.secondaryText.copy(alpha = 0.5f)
            Box(
                modifier = Modifier.size(HouseholdTokens.dot).clip(CircleShape).background(fill),
            )
        }
    }
}
