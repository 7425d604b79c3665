package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

@Composable
private fun TitlesSection(
    holder: ListDetailHolder,
    list: CuratedList,
    editor: CuratedListEditor,
    canEdit: Boolean,
) {
    // Both states are collected so this section recomposes whenever the editor or the store
    // changes, even though values are read through editor and store below.
    val editorState by editor.state.collectAsState()
    val storeState by holder.store.state.collectAsState()
    val store = holder.store
    val colors = Mac.colors

    val saved = store.items(list.id)
    // A filter edited away from the saved one switches the grid to the live preview
    val showsPreview = editor.filter != list.filter

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                // The preview count prefers previewListCount and falls back to the loaded preview
                // size. For example, a null count with 40 preview results reads "40 titles".
                val n = if (showsPreview) (editor.previewListCount ?: editor.previewResults.size) else saved.size
                Text(
                    text = if (n == 1) "1 title" else "${formatted(n)} titles",
                    style = MacType.cardTitle,
                    color = colors.primaryText,
                    modifier = Modifier.semantics { heading() },
                )
                titlesNote(saved, editor, showsPreview)?.let {
                    Text(it, style = MacType.callout, color = colors.tertiaryText)
                }
            }
            SortField(holder, editor, canEdit)
        }

        if (showsPreview) {
            PreviewGrid(saved, editor)
        } else {
            SavedGrid(holder, list, saved)
        }
    }
}

@Composable
private fun SavedGrid(holder: ListDetailHolder, list: CuratedList, titles: List<TMDBSearchResult>) {
    // While a move on this list is in flight, file drops are refused.
    val busy = holder.acting.contains("move:${list.id}")
    // Drops and dragging work only on lists without a filter. A drop with no decodable IDs returns
    // false, so it is not accepted.
    GenericWrappingCardGrid(
        items = titles,
        keyOf = { it.id },
        card = { index, title ->
            Box(
                modifier = Modifier.onExternalFileDrop(
                    enabled = list.filter == null && !busy,
                    isTargeted = { targeted -> },
                    onDropFiles = { files ->
                        val ids = UsersideList.decodeDraggedTMDBIDs(files.map { it.toURI().toString().encodeToByteArray() })
                        if (ids.isNotEmpty()) {
                            // The drop reports success as soon as the add is launched, before
                            // addMembers finishes.
                            holder.scope.launch { holder.addMembers(list.id, ids) }
                            true
                        } else false
                    },
                ),
            ) {
                MovieCard(
                    title = title,
                    similarity = null,
                    isInList = true,
                    canRemoveFromList = true,
                    onPressed = {},
                    onAdd = {},
                    onRemoveFromList = { holder.scope.launch { holder.removeTitle(list.id, title.id) } },
                    draggable = list.filter == null,
                )
            }
        },
    )
}

@Composable
private fun PreviewGrid(saved: List<TMDBSearchResult>, editor: CuratedListEditor) {
    val saveSet = editor.saveSet
    // Only the first renderCount preview results are built. A card shows as a member when its id
    // is in the editor's saveSet, not when it is in saved.
    GenericWrappingCardGrid(
        items = editor.previewResults.take(editor.renderCount),
        keyOf = { it.id },
        card = { _, title ->
            val saved = title.id in saveSet
            MovieCard(
                title = title,
                similarity = null,
                isInList = saved,
                onPressed = {},
                onAdd = {},
                onRemoveFromList = { editor.toggleMember(title) },
                removeIcon = if (saved) MacSymbols.xCircleFill else MacSymbols.plusCircle,
                removeIconTint = if (saved) Mac.colors.destructive else Mac.colors.success,
                removeAccessibilityLabel = if (saved) "Remove from list" else "Add to list",
            )
        },
    )
}
