package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.opacity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Pill-shaped chip for a saved filter value; excluded values get no background and dimmed text.
@Composable
fun SavedValueChip(chip: CuratedFilterChip) {
    val colors = Mac.colors
    // Padding comes after background and border, so the fill and outline cover the padded area.
    // The border always draws, keeping an excluded chip's pill outline.
    Box(
        modifier = Modifier
            .heightIn(min = ListsTokens.d28)
            .then(
                if (chip.isExcluded) Modifier
                else Modifier.background(
                    colors.cardBackgroundElevated.opacity(0.8f),
                    CircleShape,
                ),
            )
            .border(MacTokens.Border.base, ListsColors.subtleBorder(colors), CircleShape)
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xxs)
            .semantics(mergeDescendants = false) {
                // Exclusion is shown only by the missing fill and dimmed text, which a screen
                // reader cannot convey, so it is spoken here. Otherwise included and excluded
                // chips would sound identical.
                contentDescription = if (chip.isExcluded) "${chip.label}, excluded" else chip.label
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = chip.label,
            color = if (chip.isExcluded) colors.secondaryText else colors.primaryText,
            style = MacType.callout,
        )
    }
}
