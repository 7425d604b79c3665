package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.desktop.shell.LeaveGuard
import ai.zallavel.desktop.shell.SettingsPaneNavigator

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * State and actions behind one list's detail page.
 */
class ListDetailHolder(val deps: ListsDeps, val listId: String, val navigator: SettingsPaneNavigator) {
    val store: CuratedListStore get() = deps.store

    // --- Edit state ----------------------------------------------
    var editor by mutableStateOf<CuratedListEditor?>(null)

    /** The list the current editor was built from. */
    var editorBase: CuratedList? = null

    /** Guards against leaving the page with unsaved edits. */
    val guard = LeaveGuard()

    /** Renaming: the header title becomes an inline text field. */
    var renaming by mutableStateOf(false)

    /** The name before the edit began. */
    var nameBefore: String = ""

    val nameFocus = FocusRequester()

    var appliedPreviewState: Boolean = false

    /** Title and message of the last failed action (delete/duplicate/refresh). */
    var actionFailure by mutableStateOf<Pair<String, String>?>(null)
    var askingDelete by mutableStateOf(false)

    /** Sort dropdown anchored at the toolbar's sort icon. */
    var sortOpen by mutableStateOf(false)

    /** Scroll state of the page body. */
    val scroll = ScrollState(0)

    val list: CuratedList?
        get() = store.list(listId)

    fun syncEditor() {
        val base = list ?: return

        val current = editor
        if (current == null) {
            editor = CuratedListEditor(base, base.mediaType, store, deps.lookup, deps.scope)
            editorBase = base
            return
        }

        // Nothing to do when the store still holds the same list the editor was built from.
        if (base == editorBase) return

        // The base advances even when the editor is kept, so a later sync with unchanged data
        // won't rebuild over edits made since.
        editorBase = base
        // Only rebuild when there are no unsaved edits to lose
        if (!current.isDirty && current.openKind == null) {
            editor = CuratedListEditor(base, base.mediaType, store, deps.lookup, deps.scope)
        }
    }

    /**
     * The "long-readonly" preview page blocks editing even when the store allows it.
     */
    fun canEdit(list: CuratedList): Boolean = store.canEdit(list) && store.previewPage != "long-readonly"

    fun startRename() {
        val base = list ?: return

        val current = editor ?: return
        // A rename already in progress keeps its original nameBefore.
        if (!canEdit(base) || renaming) return

        nameBefore = current.name
        renaming = true
    }

    fun endRename() {
        val current = editor ?: return
        // A blank or whitespace-only name restores the name from before the rename.
        if (current.trimmedName.isEmpty()) current.name = nameBefore

        renaming = false
    }

    /** Saves the editor's changes, runs [then], then refreshes the saved list's titles. */
    fun save(then: () -> Unit = {}) {
        val current = editor ?: return
        if (!current.canSave) return

        current.save { saved ->
            if (renaming) endRename()
            then()
            deps.scope.launch {
                // Cancellation is rethrown so the coroutine still stops, not reported as a failed
                // action.
                try {
                    store.refresh(saved)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // The save itself succeeded; only the title refresh failed.
                    actionFailure = "Saved. Couldn't update the titles yet" to exception.localizedDescriptionText()
                }
            }
        }
    }

    /** Saves, then goes on with the leave the guard holds. */
    fun saveThenContinue() {
        val leave = guard.pending ?: return
        guard.pending = null
        save(then = leave)
    }

    /** The save bar's line: a question while a leave waits on it, else how to save. */
    fun actionMessage(leaving: Boolean): String? {
        val current = editor ?: return null
        if (leaving) return "Save your changes to this list before you go?"
        return "Unsaved changes." + (current.saveHint?.let { " $it to save the list." } ?: "")
    }

    fun duplicate(list: CuratedList) {
        if (store.isDemo) {
            actionFailure = "Can\u2019t duplicate \u201c${list.name}\u201d" to
                "Demo lists are samples. Turn off Demo Mode in Preferences to manage yours."

            return
        }

        deps.scope.launch {
            try {
                val copy =
                    store.create(
                        name = "${list.name} Copy",
                        filter = list.filter,
                        requestsNewTitles = if (list.requestsNewTitles) true else null,
                    )

                navigator.push(listDetailPage(deps, copy.id, navigator))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                actionFailure = "Couldn't duplicate \u201c${list.name}\u201d" to exception.localizedDescriptionText()
            }
        }
    }

    /** Demo lists can't be deleted; otherwise asks for confirmation. */
    fun askToDelete(list: CuratedList) {
        if (store.isDemo) {
            actionFailure = "Can\u2019t delete \u201c${list.name}\u201d" to
                "Demo lists are samples. Turn off Demo Mode in Preferences to manage yours."

            return
        }

        askingDelete = true
    }

    fun delete(list: CuratedList) {
        // The confirmation closes right away, even if the delete later fails.
        askingDelete = false
        deps.scope.launch {
            try {
                store.delete(list)
                // Pending edits to the deleted list are dropped before the page is left.
                editor?.discard()
                navigator.pop()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                actionFailure = "Couldn't delete \u201c${list.name}\u201d" to exception.localizedDescriptionText()
            }
        }
    }
}
