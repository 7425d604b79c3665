package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Places a list of composable rows in an onboarding card, with a divider
// between consecutive rows.
@Composable
private fun RowsCard(
    modifier: Modifier = Modifier,
    rowPadding: Dp = MacTokens.Spacing.mdPlus,
    rows: List<@Composable () -> Unit>,
) {
    // widthIn comes before fillMaxWidth, so the card fills the available width only up to
    // stackColumn.
    Column(
        modifier
            .widthIn(max = OnboardingTokens.stackColumn)
            .fillMaxWidth()
            .onboardingCard(Mac.colors),
    ) {
        // Dividers go only before rows after the first, so n rows give n-1 dividers; an empty list
        // leaves an empty card.
        rows.forEachIndexed { index, row ->
            if (index > 0) OnboardingDivider()
            // rowPadding sets only the vertical inset.
            Box(
                modifier = Modifier
                    .padding(horizontal = MacTokens.Spacing.base, vertical = rowPadding),
            ) {
                row()
            }
        }
    }
}
