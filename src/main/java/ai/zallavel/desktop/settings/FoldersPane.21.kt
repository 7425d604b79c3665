package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun CategoryRuleToggle(rule: MovieCategoryRule, onToggle: (Boolean) -> Unit) {
    OrgoSwitch(
        rule.isEnabled,
        onToggle,
        contentDescription = rule.name,
    )
}


@Composable
private fun GenreSortingSwitch(v: FoldersValues, store: SettingsStore) {
    // Remembered per store so the same lambda survives recomposition; a new store gets a new
    // lambda that writes to it.
    val onChange = remember(store) { { b: Boolean -> store.enableGenreSortRules = b } }
    // The switch shows the value from v, not from the store it writes to.
    HeadingSwitch(v.enableGenreRules, "Sort movies by genre", onChange)
}


// Marks the rule as the one pending deletion.
private fun deleteGenreRule(rule: GenreSortRule, deleting: MutableState<String>) {
    setGenreDeleting(deleting, rule.id)
}
