package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

// Content of a row block: the list name with its error badges and, for a
// pinned list, the help button, above a single-line secondary summary.
@Composable
private fun ListRowBlockContent(
    colors: MacPalette,
    secondLine: String,
    list: CuratedList,
    badges: List<String>,
    pinned: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight with fill = false lets the name shrink and ellipsize to leave room for
            // the badges and help button, without stretching when it is short.
            Text(
                text = list.name,
                style = MacType.bodySemibold,
                color = colors.primaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            for (badge in badges) {
                ListsCapsuleBadge(
                    text = badge,
                    foreground = colors.errorText,
                    background = colors.errorText.copy(alpha = 0.15f),
                )
            }
            if (pinned) {
                ListsHelp("Pinned to Discover") {
                    listRowBlockHelpText(colors)
                }
            }
        }
        Text(
            text = secondLine,
            style = MacType.callout,
            color = colors.secondaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Semantics for a whole row: describes it as opening the list.
private fun SemanticsPropertyReceiver.listRowOpenSemantics(accessibilityLabel: String) {
    // A row labelled "Favorites" is read as "Favorites. Opens the list".
    contentDescription = accessibilityLabel + ". Opens the list"
}

private fun SemanticsPropertyReceiver.listRowHideSemanticsFirst() {
    hideFromAccessibility()
}

private fun SemanticsPropertyReceiver.listRowHideSemanticsSecond() {
    hideFromAccessibility()
}

// Widens the content by 2*inset and offsets it -inset so it bleeds past the
// parent's edges symmetrically.
private fun MeasureScope.outsetMeasure(
    inset: Dp,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Both sides get the inset, so the extra width is twice the rounded pixel value.
    val extra = inset.roundToPx() * 2
    val widened = constraints.copy(
        minWidth = constraints.minWidth + extra,
        maxWidth = constraints.maxWidth + extra,
    )
    val placeable = measurable.measure(widened)
    // The reported width stays the parent's maxWidth, so neighbours lay out as if nothing were
    // widened; only the drawn content spills past the edges. For example, with an inset of 8px in
    // a 300px slot, the content measures 316px and is placed at x = -8, so 8px overhang each side.
    return layout(constraints.maxWidth, placeable.height) {
        placeable.place(-inset.roundToPx(), 0)
    }
}
