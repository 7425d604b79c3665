package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.DirectoryKind
import ai.zallavel.desktop.settings.selectAndStoreDirectory

/** Persists a chosen series directory in [store], same as [StoreMovieDirectory] but for series. */
internal class StoreSeriesDirectory(private val store: SettingsStore) {
    /**
     * Identical to the movie variant except for DirectoryKind.Series; keep the three in step.
     */
    suspend operator fun invoke() { selectAndStoreDirectory(store, DirectoryKind.Series) }
}
