package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// This excerpt holds the preview card, the poster row, a page button and the
// full-list page of the list editor. Other parts of the file supply the helpers below.
// Used here, declared in other parts:
//   @Composable private fun ColumnScope.previewCardContent(showsHeadline: Boolean, editor: CuratedListEditor, st: CuratedListEditor.State, blocked: Boolean, colors: MacPalette, holder: ListEditorHolder, results: List<TMDBSearchResult>)
//   private fun posterRowItems(results: List<TMDBSearchResult>, scope: LazyListScope)
//   @Composable private fun pageButtonContent(onClick: () -> Unit, label: String, enabled: Boolean, glyph: ImageVector)
//   @Composable private fun fullListPageContent(editor: CuratedListEditor)
@Composable
private fun PreviewCard(holder: ListEditorHolder) {
    val editor = holder.editor
    val colors = Mac.colors
    val st by editor.state.collectAsState()
    val results = editor.previewRowResults
    val blocked = editor.previewIsBlocked
    // The headline shows only when there is no preview failure and the preview is not blocked;
    // otherwise neither applies.
    val showsHeadline = st.previewFailure == null && !blocked
    // Restart the preview at the first item whenever the set of results changes.
    LaunchedEffect(editor.previewResults.map { it.id }) {
        // Keyed on the id list alone, so a new list with the same ids in the same order keeps the
        // current index, while any reorder resets it.
        holder.previewIndex = 0
    }
    SettingsCard {
        previewCardContent(showsHeadline, editor, st, blocked, colors, holder, results)
    }
}

/**
 * A horizontal row of the preview results; whenever [index] changes and lies
 * within [results], the row scrolls to that item.
 */
@Composable
private fun PosterRow(results: List<TMDBSearchResult>, index: Int, modifier: Modifier) {
    // Remembered, so the scroll position survives recomposition.
    val rowState = rememberLazyListState()
    LaunchedEffect(index) {
        // Keyed only on index, so a change to results alone never re-scrolls. An out-of-range
        // index, including any index on an empty list, is skipped. A newer index cancels a scroll
        // still animating.
        if (index in results.indices) rowState.animateScrollToItem(index)
    }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        state = rowState,
        contentPadding = PaddingValues(vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        posterRowItems(results, this)
    }
}

@Composable
private fun PageButton(glyph: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    ListsHelp(label) {
        pageButtonContent(onClick, label, enabled, glyph)
    }
}

/** The full-list detail page for [editor]. */
internal fun fullListPage(editor: CuratedListEditor): SettingsPage = SettingsPage(
    title = editor.fullListTitle,
) {
    fullListPageContent(editor)
}
