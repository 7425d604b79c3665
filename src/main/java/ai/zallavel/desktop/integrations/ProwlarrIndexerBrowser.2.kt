package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Divider followed by a row of actions pushed to the trailing edge.
@Composable
private fun SettingsFormFooter(actions: @Composable () -> Unit) {
    // Top padding sm separates the footer from content above; spacedBy md sets the gap between
    // divider and action row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // The weighted spacer absorbs all leftover width, pushing the actions to the trailing
            // edge; spacedBy still adds an md gap before the first action.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}

@Composable
private fun Spinner(size: Dp) {
    OnboardingSpinner(size)
}
