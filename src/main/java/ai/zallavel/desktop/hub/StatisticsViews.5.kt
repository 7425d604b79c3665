package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign

// Lays out the media-type breakdown card: a row per media type with its title,
// a proportional bar and a count.
@Composable
private fun MediaTypeBreakdown(rows: List<BreakdownRow>) {
    val colors = Mac.colors
    val total = rows.sumOf { it.count }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.cardBackground).padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
    ) {
        // Also covers an empty list. The share and percent helpers are only reached when total is
        // non-zero, so neither is ever asked to divide by zero.
        if (total == 0) {
            Text(
                "Nothing organized yet. Each file you rename is counted here by type.",
                color = colors.tertiaryText,
                style = HubSheetType.callout,
            )
        } else {
            rows.forEach { row ->
                val rowLabel =
                    "${row.title}, ${formatted(row.count)}, ${mediaTypeBreakdownPercentText(total, row.count)}"
                // clearAndSetSemantics replaces the children's semantics, so a screen reader hears
                // one label per row (title, count, percent) instead of three separate texts.
                Row(
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                        contentDescription = rowLabel
                    },
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed title width keeps every bar starting at the same x, so the bar
                    // lengths can be compared across rows.
                    Text(
                        row.title,
                        modifier = Modifier.width(HubSheetTokens.Dimension.d90),
                        color = colors.secondaryText,
                        maxLines = 1,
                        style = HubSheetType.body,
                    )
                    // The track takes whatever width remains after the two fixed-width texts.
                    Box(
                        modifier = Modifier.weight(1f).height(HubSheetTokens.Dimension.d6)
                            .background(HubSheetColors.meterTrack(colors), CircleShape),
                    ) {
                        // The fill is a fraction of the track, not of the card. For example, a
                        // share of 0.25 fills a quarter of the track.
                        Box(
                            modifier = Modifier.fillMaxWidth(mediaTypeBreakdownShare(total, row.count))
                                .fillMaxHeight().background(row.color, CircleShape),
                        )
                    }
                    // A fixed width with end alignment keeps the counts right-aligned in a column.
                    Text(
                        formatted(row.count),
                        modifier = Modifier.width(HubSheetTokens.Dimension.d48),
                        color = colors.primaryText,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        style = HubSheetType.headlineBoldDigits,
                    )
                }
            }
        }
    }
}
