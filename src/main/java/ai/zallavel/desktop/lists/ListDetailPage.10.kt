package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch

// The list detail page's top-level functions for the note line above the
// preview and the saved and preview poster grids.
// Members used here that are declared elsewhere in the file:
//   @Composable fun ListsPosterGrid(cards: List<Pair<TMDBSearchResult, Boolean?>>)
//   private fun titlesNoteTitles(n: Int, verb: String): String
private fun titlesNote(saved: List<TMDBSearchResult>, editor: CuratedListEditor, showsPreview: Boolean): String? {
    if (!showsPreview) {
        // The saved view reports how many titles are already in Requests.
        val requested = saved.count(ListsSeams.isRequested)
        return when {
            requested == 0 -> null
            // An empty saved list hits the zero case first, so it gets no note rather than "All in
            // Requests".
            requested == saved.size -> "All in Requests"
            else -> "$requested in Requests"
        }
    }
    val state = editor.state.value
    // A failed or blocked preview gets no note because the grid below states it.
    if (state.previewFailure != null || editor.previewIsBlocked) return null
    // The loading text only shows before any preview exists; a refresh over an older preview keeps
    // showing that preview's diff.
    if (state.isPreviewLoading && state.preview == null) return "Finding the titles that match…"
    val diff = PreviewDiff(saved, editor.previewResults, editor.filter.maxItems)
    val parts = if (diff.joining.isEmpty() && diff.leaving.isEmpty()) {
        mutableListOf("Preview", "No titles join or leave")
    } else {
        mutableListOf(
            "Preview",
            titlesNoteTitles(diff.joining.size, "join"),
            titlesNoteTitles(diff.leaving.size, "leave"),
        )
    }
    if (diff.isCapped) parts += "Preview shows the first 40 titles"
    // For example, with nothing changed this gives "Preview · No titles join or leave".
    return parts.joinToString(" · ")
}

/**
 * Saved titles in grid order.
 */
@Composable
private fun SavedGrid(holder: ListDetailHolder, list: CuratedList, titles: List<TMDBSearchResult>) {
    holder.store.state.collectAsState()
    val store = holder.store
    val itemsFailure = store.itemsFailure(list.id)
    when {
        // Load failure with nothing fetched: state it and offer a retry.
        // Without failure text and without items yet, the spinner shows.
        itemsFailure != null && titles.isEmpty() -> {
            OrgoInlineErrorRow(text = "Couldn't load the titles", detail = itemsFailure)
            SolidButton("Try Again", onClick = { holder.deps.scope.launch { store.retryItems(list) } }, size = SolidButtonSize.Compact)
        }
        titles.isEmpty() -> {
            // An empty list only means "nothing matches" once items have loaded; before that it
            // means they are still loading.
            if (store.hasItems(list.id)) {
                Text("Nothing matches this list right now.", style = MacType.callout, color = Mac.colors.tertiaryText)
            } else {
                Spinner()
            }
        }
        else -> {
            // Saved titles carry no join or leave flag.
            val cards = titles.map { it to null }
            ListsPosterGrid(cards = cards)
        }
    }
}

/**
 * The preview over the live inputs. Joiners are flagged true; leavers are
 * appended at the tail flagged false.
 */
@Composable
private fun PreviewGrid(saved: List<TMDBSearchResult>, editor: CuratedListEditor) {
    val state = editor.state.collectAsState().value
    val colors = Mac.colors
    val failure = state.previewFailure
    when {
        // A failed preview is stated and retryable.
        failure != null -> {
            OrgoInlineErrorRow(text = "Couldn't load the preview", detail = failure)
            SolidButton("Try Again", onClick = { editor.schedulePreview(true) }, size = SolidButtonSize.Compact)
        }
        // While a filter is blocked the preview shows its own plain holding note.
        editor.previewIsBlocked ->
            Text("Fix the filter marked above to see what matches.", style = MacType.callout, color = colors.tertiaryText)
        // No preview yet: spinner, grid empty.
        state.preview == null -> Spinner()
        else -> {
            val diff = PreviewDiff(saved, editor.previewResults, editor.filter.maxItems)
            // The grid below still draws after this message, so leavers stay visible when nothing
            // matches.
            if (editor.previewResults.isEmpty()) {
                Text(
                    "Nothing matches these filters. Remove one or widen it.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
            // While a refresh loads, the previous grid stays visible and fades to 60% over 150 ms.
            val muted by animateFloatAsState(
                targetValue = if (state.isPreviewLoading) 0.6f else 1f,
                animationSpec = tween(150),
                label = "previewMuted",
            )
            Box(modifier = Modifier.alpha(muted)) {
                // Current results that are not joiners get null, so they are drawn unmarked.
                // Leavers are no longer in the results, so they are appended after them.
                val cards = editor.previewResults.map { it to (if (it.rowKey in diff.joining) true else null) } +
                    diff.leaving.map { it to false }
                ListsPosterGrid(cards = cards)
            }
        }
    }
}
