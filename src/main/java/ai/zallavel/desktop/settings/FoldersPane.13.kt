package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.ContentCertification
import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun CertificationChip(
    cert: ContentCertification,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    HubTooltip(tooltip = cert.description) { certificationChipLambda0(cert, isSelected, colors, onClick) }
}

private fun pickDirectory(
    scope: CoroutineScope,
    store: SettingsStore,
    kind: DirectoryKind,
) {
    // Picking runs in scope's coroutine, so the caller returns at once and the pick ends if the
    // scope is cancelled.
    scope.launch { selectAndStoreDirectory(store, kind) }
}

private fun editGenreRule(
    navigator: SettingsPaneNavigator,
    store: SettingsStore,
    rule: GenreSortRule,
) = navigator.push(SettingsPage(title = "Genre Rule") { editGenreRuleLambda2(store, rule, navigator) })

private fun editCategoryRule(
    navigator: SettingsPaneNavigator,
    store: SettingsStore,
    rule: MovieCategoryRule,
) = navigator.push(SettingsPage(title = categoryRulePageTitle(rule)) { editCategoryRuleLambda3(rule, store, navigator) })

// Replaces the rating rule with the given id by its transformed copy.
private fun updateMovieRatingRule(store: SettingsStore, id: String, transform: (MovieRatingRule) -> MovieRatingRule) {
    // map keeps list order and size. Every rule with a matching id is transformed, and with no
    // match the unchanged list is still reassigned.
    store.movieRatingRules =
        store.movieRatingRules.map { rule -> if (rule.id == id) transform(rule) else rule }
}

private fun setAutoMoveMoviesCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveMovies = value }

private fun setAutoMoveSeriesCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveSeries = value }

private fun updateTvSubfolders(
    store: SettingsStore,
    series: Boolean,
    season: Boolean,
) {
    // Both flags are written on every change, so onChange must pass the current value of the one
    // not edited.
    store.createSeriesSubfolderForTV = series
    store.createSeasonSubfolderForTV = season
}

@Composable
private fun destinationFoldersTvSubfolders(
    v: FoldersValues,
    store: SettingsStore,
) {
    // remember(store) keeps one onChange lambda across recompositions and builds a new one only
    // when the store changes.
    val update = remember(store) { { s: Boolean, se: Boolean -> updateTvSubfolders(store, s, se) } }
    // Only the TV subfolder settings are marked as the QuickSetup tour target.
    SeriesSubfolderSettings(
        seriesSubfolder = v.seriesSubfolderTV,
        seasonSubfolder = v.seasonSubfolderTV,
        onChange = update,
        modifier = Modifier.tourTarget(SettingsTourTarget.QuickSetup),
    )
}

private fun setAutoMoveAnimeCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveAnime = value }

private fun updateAnimeSubfolders(
    store: SettingsStore,
    series: Boolean,
    season: Boolean,
) {
    store.createSeriesSubfolderForAnime = series
    store.createSeasonSubfolderForAnime = season
}

@Composable
private fun destinationFoldersAnimeSubfolders(
    v: FoldersValues,
    store: SettingsStore,
) {
    val update = remember(store) { { s: Boolean, se: Boolean -> updateAnimeSubfolders(store, s, se) } }
    // Unlike the TV section, this passes its own folder name and sample filenames. The TV section
    // leaves them at their defaults.
    SeriesSubfolderSettings(
        seriesSubfolder = v.seriesSubfolderAnime,
        seasonSubfolder = v.seasonSubfolderAnime,
        onChange = update,
        topLevelFolderName = "Anime",
        titleName = "Naruto",
        episodeFilename = "Naruto - S01E01 - Enter: Naruto Uzumaki!.mkv",
        episodeNoTitle = "Naruto - S01E01.mkv",
    )
}
