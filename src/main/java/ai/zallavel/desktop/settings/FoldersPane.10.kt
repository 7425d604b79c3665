package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// A row that shows a genre sort rule's genres and target directory with edit and delete controls.
@Composable
private fun GenreRuleRow(rule: GenreSortRule, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = Mac.colors
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the fill also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this column the width left after the buttons are measured, so a long
        // path is held to that width and the controls keep their size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            // Genres are joined as they are with a comma and space, so ["Rock", "Jazz"] shows
            // "Rock, Jazz"; an empty list shows "Any Genre" instead of a blank line.
            val genresText = if (rule.genres.isEmpty()) "Any Genre" else
                rule.genres.joinToString(", ", transform = remember { { genre: String -> genre } })
            Text(genresText, style = MacType.bodyMedium, color = colors.primaryText)
            // An empty directory shows a placeholder, which goes through the same path display as
            // a real directory.
            val dirText = rule.targetDirectory.ifEmpty { "No directory set" }
            MiddleTruncatedPath(dirText)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LiquidGlassTextButton(
                "Change", onClick = onEdit, contentDescription = "Edit genre rule",
            )
            TrashIconButton(contentDescription = "Delete genre rule", onClick = onDelete)
        }
    }
}
