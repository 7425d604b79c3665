package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun FoldersPane(
    store: SettingsStore,
    navigator: SettingsPaneNavigator,
) {
    // Values are re-read from the store whenever its revision changes.
    val revision by store.revision.collectAsState()
    // Re-read only when the revision changes, not on every recomposition.
    val values = remember(revision) { FoldersValues.read(store) }
    val scope = rememberCoroutineScope()

    fun pick(kind: DirectoryKind) {
        // Runs in the pane's composition scope, so an open pick is cancelled if the pane leaves
        // composition.
        scope.launch { pickDirectory(store, kind) }
    }

    fun editCategoryRule(rule: MovieCategoryRule) {
        navigator.editCategoryRule(rule)
    }

    fun editGenreRule(rule: GenreSortRule) {
        navigator.editGenreRule(rule)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)
    ) {
        DestinationFoldersCard(store, values, ::pick)
        // The policy is stored by its enum name, so renaming a constant changes the stored value.
        DuplicateHandlingCard(
            policy = values.duplicatePolicy,
            onChange = { store.setString(SettingsKeys.duplicateFilePolicy, it.name) },
        )
        MovieSortPriorityCard(
            priority = values.sortPriority,
            onChange = { store.setString(SettingsKeys.movieSortPriority, MovieSortFeature.serialize(it)) },
        )
        // Only the features in the ordered priority list get a card, in that order.
        for (feature in values.sortPriority) {
            // Keying by feature keeps each card's remembered state with its feature when the
            // priority order changes; without it, state would stay with the slot position.
            key(feature) {
                when (feature) {
                    MovieSortFeature.RECENT_MOVIES -> NewMovieSortCard(store, values) { pick(DirectoryKind.NewMovieRule) }
                    MovieSortFeature.CATEGORY_RULES -> MovieCategorySortingCard(store, values, ::editCategoryRule)
                    MovieSortFeature.GENRE_RULES -> GenreSortingCard(store, values, ::editGenreRule)
                    MovieSortFeature.RATING_RULES -> MovieRatingSortingCard(store, values)
                }
            }
        }
    }
}
