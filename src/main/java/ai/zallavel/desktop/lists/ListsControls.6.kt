package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * Titled, sectioned option rows. Each section draws a bold title above its
 * rows; sections after the first sit under a thin hairline divider.
 * Picking a row runs the row's own action, then [onPicked].
 */
@Composable
fun ListsSectionedRows(
    sections: List<Pair<String, List<ListsPickerRow>>>,
    onPicked: () -> Unit,
) {
    val colors = Mac.colors
    // An empty sections list draws nothing.
    sections.forEachIndexed { sectionIndex, entry ->
        val (title, rows) = entry
        // The divider goes only between sections, never above the first, so a single section draws
        // none.
        if (sectionIndex > 0) {
            HorizontalDivider(
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
                modifier = Modifier.padding(
                    start = MacTokens.Spacing.smPlus,
                    end = MacTokens.Spacing.smPlus,
                    top = MacTokens.Spacing.sm,
                ),
            )
        }
        Text(
            text = title,
            style = HubSheetType.title3.copy(fontWeight = FontWeight.Bold),
            color = colors.primaryText,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // Marks each title as a heading for accessibility services; mergeDescendants
                    // stays false so nothing below is folded into it.
                    heading()
                }
                .padding(
                    start = MacTokens.Spacing.smPlus,
                    top = if (sectionIndex == 0) MacTokens.Spacing.xs else MacTokens.Spacing.xsPlus,
                    end = MacTokens.Spacing.smPlus,
                    bottom = MacTokens.Spacing.xxs,
                ),
        )
        // Each click runs the row's own action before onPicked, so whatever onPicked does happens
        // after the row's effect. A section with an empty row list still draws its title.
        rows.forEach { row ->
            ListsOptionRow(
                label = row.label,
                glyph = row.glyph,
                note = row.note,
                isDimmed = row.isDimmed,
                onClick = {
                    row.onPick()
                    onPicked()
                },
            )
        }
    }
}
