package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorPreviewState
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Grows the content by `inset` on every side while reporting the original size.
private fun Modifier.outset(inset: Dp): Modifier =
    layout { measurable, constraints ->
        val v = inset.roundToPx()
        // The constraints are widened by 2*v so the content can lay out into the extra margin.
        val placeable = measurable.measure(
            constraints.offset(horizontal = 2 * v, vertical = 2 * v),
        )
        // Reports a size 2*v smaller than measured, so an inset of 4 px measures 8 px wider and
        // taller yet takes the original space.
        layout(placeable.width - 2 * v, placeable.height - 2 * v) {
            // shift back so the extra margin lies outside the reported bounds
            placeable.place(-v, -v, zIndex = -1f)
        }
    }

/**
 * Open the surface named by the store's preview page.
 * A preview state that opens a new list pushes the new-list editor; any other
 * preview state opens the editor over the first list when one exists; `delete`
 * asks to delete the first list; a row's name opens that list's detail, and
 * `first` (or any page while the long list is shown) the first list's detail.
 *
 * A no-op when a surface is already open.
 */
private fun openPreviewPage(
    deps: ListsDeps,
    navigator: SettingsPaneNavigator,
    askDelete: (CuratedList) -> Unit,
) {
    val store = deps.store
    val page = store.previewPage ?: return
    // Leaves any surface already on the stack in place.
    if (navigator.depth > 0) return
    val previewState = CuratedEditorPreviewState.of(page)
    val host = store.lists.firstOrNull()
    when {
        // Checked before the first list is looked up, so the new-list editor opens even when the
        // store holds no lists.
        previewState?.opensNewList == true -> navigator.push(ListPages.newList(deps, navigator, previewState))
        previewState != null && host != null -> navigator.push(ListPages.edit(deps, host.id, navigator, previewState))
        page == "delete" -> host?.let(askDelete)
        else -> {
            // An exact name match wins, even for a list named "first" or "delete".
            val named = store.lists.firstOrNull { it.name == page }
            val target = named
                // otherwise fall back to the first list
                ?: (if (page == "first" || store.showsLongList) host else null)
            target?.let { navigator.push(ListPages.detail(deps, it.id, navigator)) }
        }
    }
}

private fun pendingDeleteValue(pendingDelete: MutableState<CuratedList?>): CuratedList? = pendingDelete.value

private fun setPendingDelete(pendingDelete: MutableState<CuratedList?>, list: CuratedList?) {
    pendingDelete.value = list
}

internal fun pushNew(navigator: SettingsPaneNavigator, deps: ListsDeps) {
    navigator.push(ListPages.newList(deps, navigator))
}

private fun refreshList(
    rowFailures: SnapshotStateMap<String, RowFailure>,
    refreshing: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    store: CuratedListStore,
    list: CuratedList,
) {
    // Clears the banner from an earlier attempt.
    rowFailures.remove(list.id) // drop any banner from an earlier attempt
    refreshing[list.id] = true
    scope.launch {
        try {
            val failed = store.refresh(list)
            // A refresh can fail without throwing; its error is reported through the returned
            // list.
            failed.refreshError?.let { message ->
                rowFailures[list.id] = RowFailure(
                    title = "Refresh failed",
                    detail = message,
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so scope cancellation still stops the coroutine instead of showing up as a
            // refresh failure.
            throw error
        } catch (error: Exception) {
            rowFailures[list.id] = RowFailure(
                title = "Couldn't refresh “" + list.name + "”",
                detail = localizedDescriptionText(error),
            )
        } finally {
            // Runs on success, failure and cancellation, so the refreshing flag never stays set.
            refreshing.remove(list.id)
        }
    }
}

private fun askToDelete(
    store: CuratedListStore,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    pendingDelete: MutableState<CuratedList?>,
    list: CuratedList,
) {
    // In demo mode a banner replaces the confirmation, so pendingDelete stays unset.
    if (store.isDemo()) {
        rowFailures[list.id] = RowFailure(
            title = "Can" + '’' + "t delete “" + list.name + "”",
            detail = "Demo lists are samples. Turn off Demo Mode in Preferences to manage yours.",
        )
    } else {
        setPendingDelete(pendingDelete, list)
    }
}

private fun deleteList(
    rowFailures: SnapshotStateMap<String, RowFailure>,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
    store: CuratedListStore,
    list: CuratedList,
) {
    // Cleared before the delete starts so the confirmation closes at once, whatever the outcome.
    setPendingDelete(pendingDelete, null)
    rowFailures.remove(list.id)
    scope.launch {
        try {
            store.delete(list)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            rowFailures[list.id] = RowFailure(
                title = "Couldn't delete “" + list.name + "”",
                detail = localizedDescriptionText(error),
            )
        }
    }
}

@Composable
private fun NewListButton(navigator: SettingsPaneNavigator, deps: ListsDeps) {
    // Keyed on deps and navigator, so the same lambda is reused across recompositions until either
    // changes.
    val newList: () -> Unit = remember(deps, navigator) {
        { pushNew(navigator, deps) }
    }
    SolidButton(title = "New List", onClick = newList, kind = SolidButtonKind.Prominent, size = SolidButtonSize.Small, icon = MacGlyphs.plus)
}

private fun isHovered(hovered: State<Boolean>): Boolean = hovered.value
