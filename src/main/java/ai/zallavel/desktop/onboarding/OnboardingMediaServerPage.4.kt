package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

// Signed-in block of the media server onboarding page, with its title, subtitle,
// account change button and optional details content.
@Composable
internal fun MediaServerSignedInBlock(
    title: String,
    subtitle: String,
    onChangeAccount: () -> Unit,
    changeEnabled: Boolean = true,
    details: (@Composable () -> Unit)?,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.wash(0.08F), RoundedCornerShape(MacTokens.Corner.md))
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                IntegrationGlyphs.checkmarkCircleFill,
                size = MacTokens.IconSize.base,
                tint = colors.successText,
            )
            // Merging title and subtitle into one live region makes screen readers announce them
            // together, politely, whenever they change; weight(1F) takes the leftover width so the
            // button stays at the trailing edge.
            Column(
                modifier = Modifier
                    .weight(1F)
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            ) {
                Text(
                    text = title,
                    style = OnboardingType.bodySemibold,
                    color = colors.ink(1F),
                )
                Text(
                    text = subtitle,
                    style = OnboardingType.callout,
                    color = colors.ink(0.8F),
                )
            }
            // When changeEnabled is false the button stays visible but cannot be pressed.
            SolidButton(
                label = "Change Account",
                onClick = onChangeAccount,
                size = SolidButtonSize.Compact,
                enabled = changeEnabled,
            )
        }
        // The divider is drawn only when details exist, so a block without them ends at the row.
        if (details != null) {
            // A one-border-high box in faint ink serves as the divider; the column's spacing keeps
            // it the same gap from the row and the details.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MacTokens.Border.base)
                    .background(colors.ink(0.15F)),
            )
            details()
        }
    }
}
