package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.DirectoryKind
import ai.zallavel.desktop.settings.selectAndStoreDirectory

/** Lets the user select the movies directory and persists it in [store]. */
internal class StoreMovieDirectory(private val store: SettingsStore) {
    /**
     * Only the DirectoryKind argument distinguishes this from the series and anime variants.
     */
    suspend operator fun invoke() { selectAndStoreDirectory(store, DirectoryKind.Movie) }
}
