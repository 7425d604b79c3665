package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Same behaviour as GenreRuleSelectDirectoryFirst: both forward the same three values to
 * genreRuleEditPageSelectDirectory.
 */
internal class GenreRuleSelectDirectorySecond(
    private val scope: CoroutineScope,
    private val directoryError: MutableState<String?>,
    private val rule: MutableState<GenreSortRule>,
) : () -> Unit {
    override fun invoke() {
        ctSelectGenreDirectory(scope, directoryError, rule)
    }
}
