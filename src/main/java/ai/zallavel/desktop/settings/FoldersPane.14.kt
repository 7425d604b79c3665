package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Folder choice is handed to the caller through pick, which only learns the DirectoryKind. Toggles
 * and clearing write straight to the store.
 */
@Composable
private fun DestinationFoldersCard(store: SettingsStore, v: FoldersValues, pick: (DirectoryKind) -> Unit) {
    SettingsCard {
        SettingsCardTitle("Destination Folders", MacGlyphs.folder)
        Column(Modifier.fillMaxWidth()) {
            PaneNote("Renamed files are moved here. Each media type has its own folder.", Modifier.padding(bottom = MacTokens.Spacing.md))
            // Arguments are positional: toggle state, its setter, current folder, then the pick
            // and clear callbacks. Every callback in a row must use that row's DirectoryKind.
            OrganizationSettingRow(
                "Movies",
                "Move movies after renaming. Turning this on asks where.",
                v.autoMoveMovies,
                { setAutoMoveMovies(store, it) },
                v.moviesFolder,
                { pick(DirectoryKind.Movie) },
                { clearDirectory(store, DirectoryKind.Movie) },
                modifier = Modifier.tourTarget(SettingsTourTarget.MoviesDestination),
            )
            // Dividers sit only between rows, never after the last.
            InsetDividerTop()
            OrganizationSettingRow(
                "TV Shows",
                "Move TV show episodes after renaming. Turning this on asks where.",
                v.autoMoveSeries,
                { setAutoMoveSeries(store, it) },
                v.seriesFolder,
                { pick(DirectoryKind.Series) },
                { clearDirectory(store, DirectoryKind.Series) },
                modifier = Modifier.tourTarget(SettingsTourTarget.TvShowsDestination),
            ) { tvShowsExtra(v, store) }
            InsetDividerTop()
            // Only the Movies and TV Shows rows are tour targets.
            OrganizationSettingRow(
                "Anime",
                "Move anime episodes after renaming. Turning this on asks where.",
                v.autoMoveAnime,
                { setAutoMoveAnime(store, it) },
                v.animeFolder,
                { pick(DirectoryKind.Anime) },
                { clearDirectory(store, DirectoryKind.Anime) },
            ) { animeExtra(v, store) }
        }
    }
}
