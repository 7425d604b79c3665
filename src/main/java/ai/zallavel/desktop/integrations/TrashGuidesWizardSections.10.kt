package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Credits TRaSH Guides and links to the guide page for the given server type.
@Composable
private fun AttributionSection(serverType: ArrServerType) {
    val c = Mac.colors
    Column(
        modifier = Modifier.elevatedBox(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Text("About TRaSH Guides", style = calloutSemibold, color = c.secondaryText)
        Text(
            "TRaSH Guides provides community-maintained best practices for media server " +
                    "configuration. These settings help you get optimal quality and compatibility.",
            style = MacType.callout,
            color = c.tertiaryText,
        )
        // The link target comes from serverType, so each server type opens its own guide page.
        ExternalLink(
            title = "Learn more about TRaSH Guides",
            url = serverType.trashGuidesURL,
        )
    }
}

// ---------------------------------------------------------------------------
// Progress row
// ---------------------------------------------------------------------------

@Composable
private fun ProgressRow(progress: String) {
    val c = Mac.colors
    // Clip comes before background so the 10% accent tint follows the rounded corners. Padding is
    // applied last, so the tint also fills the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(c.accent.copy(alpha = 0.1f))
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Scaled to 80% of the xxl icon size so the spinner stays smaller than a full xxl icon
        // beside the callout text.
        OnboardingSpinner(size = MacTokens.IconSize.xxl * 0.8f)
        // An empty progress string leaves only the spinner visible.
        Text(progress, style = MacType.callout, color = c.secondaryText)
    }
}
