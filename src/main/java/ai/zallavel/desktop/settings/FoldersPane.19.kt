package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun newMovieSortCardBody(
    v: FoldersValues, pick: () -> Unit, store: SettingsStore,
    colors: MacPalette, settingsCard: ColumnScope
) {
    SettingsCardTitle("Sort New Movies Separately", FoldersGlyphs.sparkles) {
        newMovieSortCardRows(v, pick, store)
    }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneNote("Recently released movies are moved to a folder you pick.")
        val folder = v.newMovieFolder
        if (folder == null) {
            // No folder yet: offer the picker only while the rule is on.
            if (v.enableNewMovieRule) {
                SolidButton("Select Folder", pick, size = SolidButtonSize.Compact)
            }
        } else {
            // Once a folder is set, its row stays visible even while the rule is off.
            DirectoryPickerRow(folder, pick) { clearDirectory(store, DirectoryKind.NewMovieRule) }
        }
        AnimatedVisibility(
            visible = v.enableNewMovieRule,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            newMovieSortCardExtras(colors, v, store)
        }
    }
}

private fun toggleCategoryRules(
    store: SettingsStore,
    on: Boolean,
) { store.setEnableMovieCategoryRules(on) }

@Composable
private fun movieCategorySortingCardBody(
    v: FoldersValues, store: SettingsStore,
) {
    HeadingSwitch(
        isOn = v.enableCategoryRules,
        label = "Sort movies by category",
    ) {
        toggleCategoryRules(store, it)
    }
}

private fun onDeleteRule(rule: MovieCategoryRule, deleting: MutableState<String?>) {
    setDeletingRule(deleting, rule.id)
}

private fun onRuleEnabledChanged(
    rule: MovieCategoryRule,
    scope: CoroutineScope,
    store: SettingsStore,
    on: Boolean,
) {
    // Turning on a rule that has no folder path does not write the enabled flag here; it launches
    // updateRuleFolder in the coroutine scope instead.
    if (on && !rule.hasFolderPath) {
        scope.launch { updateRuleFolder(store, rule) }
    } else {
        store.setMovieCategoryRules(
            store.getMovieCategoryRules().map {
                // Only the entry with this rule's id changes, and the rest of the list keeps its
                // order.
                if (it.id == rule.id) it.copy(enabled = on) else it
            },
        )
    }
}

private fun onRuleDragChanged(rule: MovieCategoryRule, dragging: MutableState<String?>, on: Boolean) {
    // Ending a drag stores null, so no rule stays marked as dragging.
    setDraggingRule(dragging, if (on) rule.id else null)
}

private fun moveRule(
    current: Current,
    store: SettingsStore,
    rule: MovieCategoryRule,
    direction: Int,
): Boolean {
    val list = current.value
    val index = list.indexOfFirst { it.id == rule.id }
    // When movedOne gives null, neither the held list nor the store is touched, and the caller
    // gets false.
    val moved = movedOne(list, index, direction) ?: return false
    // The held list is updated before the store so both carry the same new order.
    current.value = moved
    store.setMovieCategoryRules(moved)
    return true
}

@Composable
private fun newMovieSortCardRecompose(store: SettingsStore, v: FoldersValues, pick: () -> Unit) {
    NewMovieSortCard(store, v, pick)
}
