package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ListsPosterGrid(cards: List<Pair<TMDBSearchResult, Boolean?>>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = MacTokens.Spacing.md
        val cols = gridColumns(maxWidth, gap)
        // Only cols − 1 gaps sit between cards. For 700dp, 3 columns and a 16dp gap, each card is
        // (700 − 32) / 3 ≈ 222.7dp.
        val cardW = (maxWidth - gap * (cols - 1)) / cols
        // The last row may hold fewer cards, but they keep width cardW, so it stays left-aligned
        // rather than stretching. An empty list draws no rows.
        val chunks = cards.chunked(cols)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            chunks.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    row.forEach { (r, inLib) ->
                        Box(Modifier.width(cardW)) {
                            OMPosterCard(
                                posterPath = r.posterPath, tmdbId = r.tmdbId, mediaType = r.mediaType,
                                title = r.title, year = r.year, tmdbRating = r.voteAverage,
                                inLibrary = inLib, badge = CardBadge.None,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Column count: the most columns of at least gridMin width (with spacing between) that fit, at least 1. */
private fun gridColumns(width: Dp, spacing: Dp): Int {
    var n = 1
    // Adds a column while n + 1 columns of gridMin plus n gaps still fit. With gridMin 150dp,
    // spacing 16dp and width 500dp: 3·150 + 2·16 = 482 fits, 4·150 + 3·16 = 648 does not, so 3. A
    // width below gridMin still yields 1.
    while (ListsTokens.gridMin * (n + 1) + spacing * n <= width) n++
    return n
}

/** Sort field: value and chevron inside the field box; clicking toggles the sort panel. */
@Composable
private fun SortField(holder: ListDetailHolder, editor: CuratedListEditor, canEdit: Boolean) {
    // Subscribed so the field recomposes when the editor or the list changes.
    editor.state.collectAsState()
    holder.store.state.collectAsState()
    val colors = Mac.colors
    val sortLabel = editor.filter.sort.label

    Box {
        ListsDropdownField(
            value = sortLabel,
            expanded = holder.sortOpen,
            onToggle = { holder.sortOpen = !holder.sortOpen },
            description = "Sort by $sortLabel",
            compact = false,
        ) {
            BodyText(sortLabel, color = colors.onSurface)
            Spacer(Modifier.weight(1f))
            OMIcon(OMGlyph.ChevronDown, null, 11.dp, colors.onSurfaceVariant,
                modifier = Modifier.rotate(if (holder.sortOpen) 180f else 0f))
        }

        if (holder.sortOpen) {
            ListsPanel(
                onDismiss = { holder.sortOpen = false },
                width = ListsTokens.d280, height = ListsTokens.sectionedMaxHeight, tint = PanelTint.Dense,
                contentPadding = MacTokens.Spacing.xsPlus,
            ) {
                // The panel still opens without edit rights, showing only a label instead of the
                // controls.
                if (canEdit) ListFilterControls(editor)
                else ScaledText("View only", style = MacTokens.Type.xs)
            }
        }
    }
}
