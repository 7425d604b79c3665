package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.DirectoryKind
import ai.zallavel.desktop.settings.selectAndStoreDirectory

/** Persists a chosen anime directory in [store], same as [StoreSeriesDirectory] but for anime. */
internal class StoreAnimeDirectory(private val store: SettingsStore) {
    /**
     * Same helper as the movie and series variants; only DirectoryKind.Anime differs.
     */
    suspend operator fun invoke() { selectAndStoreDirectory(store, DirectoryKind.Anime) }
}
