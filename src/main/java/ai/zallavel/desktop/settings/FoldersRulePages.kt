package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBGenreStore
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

// Genre store shared by every genre rule page, created on first use.
val sharedGenreStore: TMDBGenreStore by lazy {
    TMDBGenreStore(
        DesktopGraph.server.tmdb,
        { DesktopGraph.settingsStore.isDemoMode },
        DesktopGraph.services.scope,
    )
}

@Composable
fun GenreRuleEditPage(
    store: SettingsStore,
    initial: GenreSortRule,
    onSave: (GenreSortRule) -> Unit,
) {
    val colors = Mac.colors
    val graph = sharedGenreStore
    val scope = rememberCoroutineScope()
    // Unkeyed, so a new initial rule passed on recomposition does not reset edits in progress.
    val ruleState = remember { mutableStateOf(initial) }
    val directoryError = remember { mutableStateOf<String?>(null) }

    val fetched = graph.fetched.collectAsState().value
    val failedText = graph.failure.collectAsState().value

    // Keyed on both flow values so the genre list and failure are re-read from the store whenever
    // a fetch finishes or fails; unkeyed, the first empty read would stick.
    val genres = remember(fetched, failedText) { graph.movieGenres }
    val failure = remember(fetched, failedText) { graph.loadFailure }

    // Load the genre list when the page opens.
    LaunchedEffect(Unit) { graph.fetchGenresIfNeeded() }

    val rule = ruleState.value
    val missing =
        when {
            // Order matters: a load failure with nothing chosen wins, and the combined prompt must
            // come before the single-field ones.
            rule.genres.isEmpty() && genres.isEmpty() && failure != null -> "Genres need to load first"
            rule.genres.isEmpty() && rule.targetDirectory.isEmpty() -> "Choose a genre and a folder"
            rule.genres.isEmpty() -> "Choose at least one genre"
            rule.targetDirectory.isEmpty() -> "Choose a folder"
            else -> null
        }
    // Reads ruleState at click time, so the saved rule includes edits made after this lambda was
    // created.
    val saveAction = remember(onSave) { { onSave(ruleState.value) } }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Text(
            text = "Movies in any of the genres you choose are moved to this rule's folder.",
            color = colors.secondaryText,
            style = MacType.body,
        )
        PageCard {
            genresPageContent(genres, failure, colors, scope, graph, ruleState, this)
        }
        PageCard {
            directoryPageContent(scope, ruleState, colors, directoryError, this)
        }
        // Save is enabled only when no field is missing.
        PaneFormFooter(
            message = missing,
            primaryLabel = "Save Rule",
            primaryEnabled = missing == null,
            onPrimary = saveAction,
        )
    }
}

private const val GENRE_COLUMNS = 4

private const val DEFAULT_CATEGORY_ICON = "folder.badge.gearshape"
