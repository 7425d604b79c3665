package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role

// Toolbar content that switches between entering select mode and the selection controls.
@Composable
internal fun DiscoverToolbarSelection(
    state: DiscoverState,
    filteredResults: List<TMDBSearchResult>,
    colors: MacPalette,
    animatedContentScope: AnimatedContentScope,
    selecting: Boolean,
) {
    if (!selecting) {
        ToolbarButton(MacGlyphs.checkmarkCircle, "Select Items") {
            state.isSelectMode = true
            // Entering select mode always starts from an empty selection, so earlier picks never
            // carry over.
            state.selectedItems = emptySet()
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Text("${state.selectedItems.size} selected", style = MacType.captionMedium, color = colors.secondaryText)
            // The selection's action: the picked titles go to Requests, and a notification tells how many.
            val scope = rememberCoroutineScope()
            ToolbarButton(MacGlyphs.bookmark, "Add to Requests") {
                val count = state.saveSelectedMedia(filteredResults, scope)
                if (count > 0 && DesktopGraph.notifier.requestAuthorization()) {
                    DesktopGraph.notificationCenter.post(
                        "discover-selection-${System.currentTimeMillis()}", "Added to Requests",
                        "$count item${if (count == 1) "" else "s"} added to Requests", "discover",
                    )
                }
            }
            // This compares the selection with the ids of the filtered results, so an empty selection
            // over an empty result list counts as all selected and shows "Deselect All".
            val allSelected = state.selectedItems == filteredResults.map { it.id }.toSet()
            ToolbarButton(if (allSelected) HubGlyphs.checkmarkCircleFill else DiscoverGlyphs.circle, if (allSelected) "Deselect All" else "Select All") {
                // Select All holds only the ids of the currently filtered results, and toSet
                // collapses any repeated id.
                state.selectedItems = if (allSelected) emptySet() else filteredResults.map { it.id }.toSet()
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(MacTokens.Corner.sm))
                    .background(colors.accentFill)
                    .clickable(role = Role.Button) {
                        // Done exits select mode and also clears the selection.
                        state.isSelectMode = false
                        state.selectedItems = emptySet()
                    }
                    .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(MacGlyphs.xmark, MacTokens.IconSize.md, colors.onFill)
                Text("Done", color = colors.onFill, style = MacType.body)
            }
        }
    }
}
