package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Lowercases a word, then uppercases its first character.
private fun swiftCapitalizedWord(s: String): CharSequence = s.lowercase().let { w ->
    if (w.isEmpty()) w else w[0].toString().uppercase() + w.substring(1)
}

private fun genreRuleLabel(g: String): CharSequence = g.swiftCapitalized()

@Composable
private fun movieRatingHeading(v: FoldersValues, store: SettingsStore) =
    HeadingSwitch(v.enableRatingRules, "Sort movies by rating", remember(store) { { it: Boolean -> store.setEnableMovieRatingRules(it) } })

private fun deleteMovieRatingRule(r: MovieRatingRule, deleting: MutableState<String?>) =
    setMovieRatingDeleting(deleting, r.id)

private fun applyMovieRatingCertificates(r: MovieRatingRule, store: SettingsStore, selected: List<String>) =
    updateMovieRatingRule(store, r.id) { it.copy(certs = selected) }

/**
 * When hovering ends, the dragging id is cleared to null.
 */
private fun setMovieRatingDraggingRule(r: MovieRatingRule, dragging: MutableState<String?>, hovering: Boolean) =
    setMovieRatingDragging(dragging, if (hovering) r.id else null)

// Moves the rule one step in the given direction; false when it cannot move.
private fun moveMovieRatingRule(
    current: Current<List<MovieRatingRule>>, store: SettingsStore,
    rule: MovieRatingRule, delta: Int,
): Boolean {
    val rules = current.value
    val idx = rules.indexOfFirst { it.id == rule.id }
    // indexOfFirst gives -1 when the rule is no longer in the list; a null from movedOne returns
    // false before the state or the store is touched.
    val next = movedOne(rules, idx, delta) ?: return false
    current.value = next
    store.setMovieRatingRules(next)
    return true
}
