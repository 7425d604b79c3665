package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Argument order differs from delete, which takes the list last; this only forwards and adds no
 * checks of its own.
 */
private fun deleteConfirmed(
    list: CuratedList,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
    store: CuratedListStore,
) {
    delete(rowFailures, scope, pendingDelete, store, list)
}

@Composable
private fun restartListsSettingsPane(deps: ListsDeps, navigator: SettingsPaneNavigator) {
    // Renders the pane again with the same deps and navigator.
    ListsSettingsPane(deps, navigator)
}

/**
 * Shows a small spinner while the row is refreshing and the action menu otherwise.
 */
@Composable
private fun ListRowBlockContent(
    refreshing: Boolean,
    list: CuratedList,
    actions: List<ActionMenu.Action>,
) {
    if (refreshing) {
        // A fixed D28 box centres the spinner so the slot keeps a set size while refreshing.
        Box(
            modifier = Modifier.size(ListsTokens.D28),
            contentAlignment = Alignment.Center,
        ) {
            Spinner()
        }
    } else {
        // The label includes the list name so each row's menu can be told apart.
        ListsActionMenu("Actions for ${list.name}", actions)
    }
}

/** Small pin marker for lists pinned to Discover. */
@Composable
private fun PinnedGlyph(colors: MacPalette) {
    MacGlyph(
        icon = ListsGlyphs.pinFill,
        size = MacTokens.IconSize.xs,
        tint = colors.secondaryText,
        contentDescription = "Pinned to Discover",
    )
}
