package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorPreviewState
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.shell.LeaveGuard
import ai.zallavel.desktop.shell.SettingsPaneNavigator

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Editor plus per-instance pane state for the list editor. */
internal class ListEditorHolder(
    val deps: ListsDeps,
    list: CuratedList?,
    val navigator: SettingsPaneNavigator,
    val previewState: CuratedEditorPreviewState?,
) {
    /**
     * The media type always starts as MOVIE, and the store, lookup and scope come from deps.
     */
    val editor = CuratedListEditor(list, CuratedMediaType.MOVIE, deps.store, deps.lookup, deps.scope)

    /**
     * Runs after editor is built, because initializers and init blocks run in declaration order.
     */
    init {

        // Apply a requested preview state, unless it is NEW.
        if (previewState != null && previewState != CuratedEditorPreviewState.NEW) {
            editor.applyPreview(previewState)
        }
    }

    val guard = LeaveGuard()

    /** Whether the preview's full list has already been opened. */
    var openedPreviewFullList = false

    /** Index of the currently previewed item. */
    var previewIndex by mutableIntStateOf(0)

    /** Scroll state of the editor content. */
    val scroll = ScrollState(0)

    /** Measured top of each filter group within the scrolled content. */
    val groupTops = mutableMapOf<CuratedFilterKind, Int>()

    /** Top of the filters card within the content. */
    var filtersCardTop = 0

    fun save() {
        // When saving isn't allowed, nothing is saved and the navigator is left untouched.
        if (!editor.canSave) return
        // Taken before saving: once saved, the editor holds the new list's id.
        val id = editor.listId
        editor.save { saved ->
            if (saved.id != id) {

                // A new or different list: pop the editor, then push the saved list's detail.
                navigator.pop()
                // Popping before pushing keeps the editor page from staying beneath the saved
                // list's detail.
                navigator.push(listDetailPage(deps, saved.id, navigator))
            } else {

                // Editing an existing list: exit the editor.
                navigator.pop()
            }
        }
    }

    fun showFullList() {
        // Loading starts before the page is pushed.
        editor.loadFullList()
        navigator.push(fullListPage(editor))
    }
}
