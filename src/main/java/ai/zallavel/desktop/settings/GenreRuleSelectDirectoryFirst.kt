package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Usable as a () -> Unit callback; each call runs directory selection against the shared rule and
 * error states.
 */
internal class GenreRuleSelectDirectoryFirst(
    private val scope: CoroutineScope,
    private val directoryError: MutableState<String?>,
    private val rule: MutableState<GenreSortRule>,
) : () -> Unit {
    override fun invoke() {
        ctSelectGenreDirectory(scope, directoryError, rule)
    }
}
