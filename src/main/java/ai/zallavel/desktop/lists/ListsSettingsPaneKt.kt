package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope so it can only be called from inside a Column; it adds one row to the
 * caller's column.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun ColumnScope.loadingContent(colors: ai.zallavel.desktop.theme.MacPalette) {
    // The spinner and the message sit side by side with md spacing, centred vertically so the
    // spinner lines up with the single line of text.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ai.zallavel.desktop.theme.MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ai.zallavel.desktop.screens.Spinner()
        androidx.compose.material3.Text(
            text = "Loading your lists…",
            color = colors.secondaryText,
            style = ai.zallavel.desktop.theme.MacType.body,
        )
    }
}

/**
 * Because this is a ColumnScope extension, the title and the inner column go straight into the
 * caller's Column.
 */
@Composable
internal fun ColumnScope.emptyContent(
    colors: ai.zallavel.desktop.theme.MacPalette,
    navigator: SettingsPaneNavigator,
    deps: ListsDeps,
) {
    ai.zallavel.desktop.settings.SettingsCardTitle(title = "No lists yet", icon = MacGlyphs.listBulletRectangle)
    // Start alignment keeps the compact button on the leading edge under the text rather than
    // centred.
    Column(
        verticalArrangement = Arrangement.spacedBy(ai.zallavel.desktop.theme.MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.material3.Text(
            text =
                "A list saves a filter, such as " +
                    "acclaimed films since 2014, and keeps its titles up to date. " +
                    "Your lists are yours " +
                    "alone: no one else sees them.",
            color = colors.tertiaryText,
            style = ai.zallavel.desktop.theme.MacType.callout,
        )
        // Recreated only when the navigator or the dependencies change.
        val makeFirstList = remember(navigator, deps) {
            makeFirstListAction(navigator = navigator, deps = deps)
        }
        // The button receives the remembered action, so onClick stays the same instance across
        // recompositions until the navigator or deps change.
        SolidButton(label = "Make Your First List", onClick = makeFirstList, size = SolidButtonSize.Compact)
    }
}

/**
 * Refreshes one list.
 */
private fun refreshList(
    list: CuratedList,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    refreshing: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    store: CuratedListStore,
) = listsSettingsPaneRefresh(rowFailures, refreshing, scope, store, list)

/**
 * Asks before deleting a list.
 */
private fun askToDeleteList(
    list: CuratedList,
    store: CuratedListStore,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    pendingDelete: MutableState<CuratedList?>,
) = listsSettingsPaneAskToDelete(store, rowFailures, pendingDelete, list)
