package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.settings.SettingsCardTitle
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

// Lays out the card body with one block per curated list, wiring each block's remembered actions.
@Composable
private fun ColumnScope.ListsCardContent(
    media: CuratedMediaType,
    ofKind: List<CuratedList>,
    store: CuratedListStore,
    refreshing: SnapshotStateMap<String, Boolean>,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    navigator: SettingsPaneNavigator,
    deps: ListsDeps,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
) {
    SettingsCardTitle(label = media.label, symbol = ListsGlyphs.symbol(media))
    Column {
        // A divider goes only between blocks, never before the first, so an empty ofKind leaves
        // just the card title.
        ofKind.forEachIndexed { index, list ->
            if (index > 0) ListsDivider()
            // This value goes to the row for display, while the pin menu branch below queries the
            // store again.
            val pinned = store.isPinned(list.id)
            // A missing entry reads as null, so a list with no refresh record shows as idle.
            // Reading these snapshot maps during composition makes the row recompose when its
            // entry changes.
            val isRefreshing = refreshing[list.id] == true
            val failure = rowFailures[list.id]
            // Remembered handler refs stay stable across recompositions.
            val onDismissFailure: () -> Unit = remember(list) { { rowFailures.remove(list.id) } }
            val onOpen = remember(navigator, deps, list) {
                { navigator.push(ListPages.detail(deps, list.id, navigator)) }
            }
            // Keys include list, so a replaced CuratedList value gets a new closure instead of
            // keeping the old object.
            val refreshAction = remember(scope, store, list) {
                { refreshList(list, rowFailures, refreshing, scope, store) }
            }
            // Label and handler follow the list's current pin state; only the chosen branch's
            // handler is remembered.
            val pinAction = if (store.isPinned(list.id)) {
                val onUnpin = remember(store, list) { { store.setPinned(list.id, false) } }
                ListsMenuAction("Unpin from Discover", ListsGlyphs.pinSlash, onClick = onUnpin)
            } else {
                val onPin = remember(store, list) { { store.setPinned(list.id, true) } }
                ListsMenuAction("Pin to Discover", ListsGlyphs.pin, onClick = onPin)
            }
            val deleteAction = ListsMenuAction(
                "Delete…",
                MacGlyphs.trash,
                destructive = true,
                onClick = remember(store, list) { { requestDelete(list, store, rowFailures, pendingDelete) } },
            )
            val actions = listOf(
                ListsMenuAction("Refresh Now", ListsGlyphs.arrowClockwise, onClick = refreshAction),
                pinAction,
                deleteAction,
            )
            ListRowBlock(
                list = list,
                pinned = pinned,
                refreshing = isRefreshing,
                failure = failure,
                onDismissFailure = onDismissFailure,
                onOpen = onOpen,
                actions = actions,
            )
        }
    }
}
