package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

// Confirmation card for a pending plan move, with its description text and the cancel and
// switch buttons.
@Composable
private fun PlanCardConfirmation(
    change: PlanChange.Move,
    cardTier: Tier,
    isPurchasing: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Polite live region makes screen readers announce the confirmation text when the
                // card appears, without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Text(
            text = change.confirmation,
            style = MacType.body,
            color = PlanSurface.ink(c),
            modifier = Modifier.fillMaxWidth(),
        )
        // Spacing with Alignment.End packs both buttons against the right edge, Cancel before
        // Switch.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.End),
        ) {
            // Cancel stays enabled even during a purchase, unlike Switch.
            PlanActionButton(
                label = "Cancel",
                primary = false,
                paint = cardTier.solidFill,
                enabled = true,
                onClick = onCancel,
            )
            // Disabled while a purchase is in progress, so onConfirm cannot fire again until
            // isPurchasing clears.
            PlanActionButton(
                label = "Switch",
                primary = true,
                paint = cardTier.solidFill,
                enabled = !isPurchasing,
                onClick = onConfirm,
            )
        }
    }
}
