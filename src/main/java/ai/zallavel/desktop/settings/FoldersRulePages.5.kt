package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.core.tmdb.TMDBGenre
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setDirectoryError(directoryError: MutableState<String?>, value: String?) {
    directoryError.value = value
}

private fun fetchedGenres(fetched: State<List<TMDBGenre>>): List<TMDBGenre> = fetched.value

private fun failureFlow(failureFlow: State<String>): String = failureFlow.value

private fun ctSelectGenreDirectory(
    scope: CoroutineScope,
    directoryError: MutableState<String?>,
    rule: MutableState<GenreSortRule>
) {
    // The old error is cleared before the chooser opens, so it does not stay on screen while a
    // folder is being picked.
    setDirectoryError(directoryError, null)
    scope.launch {
        // Cancelling the chooser yields null and ends the coroutine with the rule unchanged.
        val path = chooseFolder("Select Target Directory") ?: return@launch
        setGenreRule(rule, genreRuleOf(rule).copy(targetDirectory = path))
    }
}

private fun isGenreTagHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun categoryRuleOf(rule: MutableState<MovieCategoryRule>): MovieCategoryRule = rule.value

private fun setCategoryRule(rule: MutableState<MovieCategoryRule>, value: MovieCategoryRule) {
    rule.value = value
}

private fun newKeywordOf(newKeyword: MutableState<String>): String = newKeyword.value

private fun setNewKeyword(newKeyword: MutableState<String>, value: String) {
    newKeyword.value = value
}

/**
 * Keywords are stored trimmed and lowercased, so "  Anime " and "anime" count as the same entry.
 * Blank or duplicate input changes nothing and leaves the text field as typed.
 */
private fun ctAddKeyword(newKeyword: MutableState<String>, rule: MutableState<MovieCategoryRule>) {
    val kw = newKeywordOf(newKeyword).trim().lowercase()
    if (kw.isNotEmpty() && !categoryRuleOf(rule).keywords.contains(kw)) {
        setCategoryRule(rule, categoryRuleOf(rule).copy(keywords = categoryRuleOf(rule).keywords + kw))
        setNewKeyword(newKeyword, "")

        // If the icon is still the default, auto-suggest one from the keywords
        if (categoryRuleOf(rule).icon == "folder.badge.gearshape") {
            // The rule is read again here so the suggestion includes the keyword just added.
            val suggestion = MovieCategoryType.suggestIcon(categoryRuleOf(rule).keywords)
            // A default suggestion means nothing matched, so the icon is left as it is.
            if (suggestion != "folder.badge.gearshape") {
                setCategoryRule(rule, categoryRuleOf(rule).copy(icon = suggestion))
            }
        }
    }
}

private fun isIconPickerOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setIconPickerOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Adds the genre to the rule, or removes it if it is already selected
private fun ctToggleGenre(lower: String, rule: MutableState<GenreSortRule>) {
    setGenreRule(
        rule,
        genreRuleOf(rule).copy(
            genres = if (genreRuleOf(rule).genres.contains(lower)) genreRuleOf(rule).genres - lower else genreRuleOf(rule).genres + lower
        )
    )
}
