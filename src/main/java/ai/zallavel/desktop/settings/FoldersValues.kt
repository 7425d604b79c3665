package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.core.settings.SettingsStore

/** Snapshot of the folder and movie sorting settings read from a [SettingsStore]. */
internal data class FoldersValues(
    val autoMoveMovies: Boolean,
    val autoMoveSeries: Boolean,
    val autoMoveAnime: Boolean,
    val moviesFolder: String?,
    val seriesFolder: String?,
    val animeFolder: String?,
    val seriesSubfolderTV: Boolean,
    val seasonSubfolderTV: Boolean,
    val seriesSubfolderAnime: Boolean,
    val seasonSubfolderAnime: Boolean,
    val duplicatePolicy: DuplicateFileHandlingPolicy,
    val sortPriority: List<MovieSortFeature>,
    val enableNewMovieRule: Boolean,
    val newMovieFolder: String?,
    val recentMovieYears: Int,
    val enableCategoryRules: Boolean,
    val categoryRules: List<MovieCategoryRule>,
    val enableGenreRules: Boolean,
    val genreRules: List<GenreSortRule>,
    val enableRatingRules: Boolean,
    val ratingRules: List<MovieRatingRule>,
) {
    /**
     * Being a data class, two snapshots compare equal only when every field matches, with the
     * lists compared element by element.
     */
    companion object {
        /**
         * Each store property is read once, in argument order, so later changes to the store do
         * not show up in the returned value. Named arguments keep each property tied to its field
         * where the names differ, such as moviesTargetFolder to moviesFolder or
         * enableGenreSortRules to enableGenreRules.
         */
        fun read(s: SettingsStore) = FoldersValues(
            autoMoveMovies = s.autoMoveMovies,
            autoMoveSeries = s.autoMoveSeries,
            autoMoveAnime = s.autoMoveAnime,
            moviesFolder = s.moviesTargetFolder,
            seriesFolder = s.seriesTargetFolder,
            animeFolder = s.animeTargetFolder,
            seriesSubfolderTV = s.createSeriesSubfolderForTV,
            seasonSubfolderTV = s.createSeasonSubfolderForTV,
            seriesSubfolderAnime = s.createSeriesSubfolderForAnime,
            seasonSubfolderAnime = s.createSeasonSubfolderForAnime,
            duplicatePolicy = s.duplicateFileHandlingPolicy,
            sortPriority = s.movieSortPriority,
            enableNewMovieRule = s.enableNewMovieRule,
            newMovieFolder = s.newMovieRuleTargetFolder,
            recentMovieYears = s.recentMovieYears,
            enableCategoryRules = s.enableMovieCategoryRules,
            categoryRules = s.movieCategoryRules,
            enableGenreRules = s.enableGenreSortRules,
            genreRules = s.genreSortRules,
            enableRatingRules = s.enableMovieRatingRules,
            ratingRules = s.movieRatingRules,
        )
    }
}
