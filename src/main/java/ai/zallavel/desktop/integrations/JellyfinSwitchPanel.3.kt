package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.SwitchHighlight
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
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
import androidx.compose.ui.semantics.semantics

// Lists switch highlights, each with its status icon, title and optional detail,
// followed by a disclosure of details.
@Composable
fun SwitchHighlightList(
    highlights: List<SwitchHighlight>,
    details: List<String>,
    title: String? = null,
    subtitle: String? = null,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // The subtitle is shown only together with a title. A subtitle passed without a title is
        // ignored.
        if (title != null) IntegrationIdentBlock(title, subtitle)

        highlights.forEach { highlight ->
            val isSuccess = highlight.tone == SwitchHighlight.Tone.DONE
            Row(
                // Read icon, title and detail of a highlight as one element.
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                IntegrationLeadIcon(
                    if (isSuccess) IntegrationGlyphs.checkmarkCircleFill else MacGlyphs.exclamationTriangleFill,
                    if (isSuccess) IntegrationLeadIconStyle.Success else IntegrationLeadIconStyle.Warning,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    Text(
                        text = highlight.title,
                        color = colors.primaryText,
                        style = MacType.subheadlineSemibold,
                    )
                    // A null detail leaves the title as the only line.
                    highlight.detail?.let { detailText ->
                        Text(
                            text = detailText,
                            color = colors.secondaryText,
                            style = MacType.caption,
                        )
                    }
                }
            }
        }

        // With no detail lines the disclosure is left out entirely. With no highlights either, the
        // card holds only the optional title block.
        if (details.isNotEmpty()) {
            IntegrationDetailsDisclosure(label = "Details", lines = details)
        }
    }
}
