package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// A stat band: a row of metrics, each a column of value, label and detail,
// split by thin dividers.
@Composable
private fun StatBand(metrics: List<StatMetric>) {
    val colors = Mac.colors

    // The height is pinned to IntrinsicSize.Min, the tallest metric column. This gives each
    // divider's fillMaxHeight a bounded height to fill; without it, dividers could stretch to the
    // full available height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.cardBackground)
            .padding(vertical = MacTokens.Spacing.mdPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // Dividers go only between metrics, so three metrics get two dividers. An empty list still
        // draws the padded card background.
        metrics.forEachIndexed { index, metric ->
            if (index > 0) {
                // Decorative divider between metrics
                Box(
                    modifier = Modifier
                        .padding(vertical = MacTokens.Spacing.xs)
                        .width(MacTokens.Border.thin)
                        .fillMaxHeight()
                        .background(HubSheetColors.subtleBorder(colors))
                        .semantics { hideFromAccessibility() },
                )
            }
            // Equal weights split the width evenly whatever the text lengths. Merging descendants
            // makes screen readers announce value, label and detail as one item.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = MacTokens.Spacing.mdPlus)
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                Text(
                    text = metric.value,
                    style = HubSheetType.statValue,
                    color = colors.primaryText,
                    maxLines = 1,
                )
                Text(
                    text = metric.label,
                    style = HubSheetType.callout,
                    color = colors.secondaryText,
                    maxLines = 1,
                )
                // Only the detail shows an ellipsis. Value and label are clipped at one line with
                // no marker.
                Text(
                    text = metric.detail,
                    style = HubSheetType.caption,
                    color = colors.primaryText.copy(alpha = 0.7f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
