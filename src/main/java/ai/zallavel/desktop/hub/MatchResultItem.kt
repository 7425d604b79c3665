package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.MacPalette

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * Draws one result row. Selection is matched by result id, not by position in the list.
 */
private class MatchResultItem(
    private val items: List<TMDBSearchResult>,
    private val selectedID: Int?,
    private val rowShape: RoundedCornerShape,
    private val colors: MacPalette,
    private val onSelectID: (Int) -> Unit,
    private val focus: FocusRequester,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val result = items[index]
        // A null selectedID matches no row.
        val isSelected = selectedID == result.id
        // Remembered so the same interaction source survives recomposition of this item.
        val source = remember { MutableInteractionSource() }
        // Order matters. The outer inset keeps the highlight and the click area inside the row's
        // margins, and rowInset pads only the content. Unselected rows use a transparent accent,
        // and indication is null, so there is no ripple. The fill shows only selection.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = HubSheetTokens.List.selectionInset)
                .clip(shape = rowShape)
                .background(
                    color = if (isSelected) colors.accentFill else colors.accentFill.copy(alpha = 0f),
                )
                .semantics { selected = isSelected }
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = null,
                    onClickLabel = null,
                ) {
                    // Focus is requested before the selection callback runs, so each click also
                    // moves focus to the shared requester.
                    focus.requestFocus()
                    onSelectID(result.id)
                }
                .padding(horizontal = HubSheetTokens.List.rowInset),
            contentAlignment = Alignment.TopStart,
        ) {
            MatchResultRow(result = result)
        }
    }
}
