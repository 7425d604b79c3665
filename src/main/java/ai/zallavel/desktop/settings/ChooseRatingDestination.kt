package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.core.settings.SettingsStore

internal suspend fun chooseRatingDestination(store: SettingsStore, rule: MovieRatingRule) {
    val path = chooseFolder("Select Destination Folder") ?: return
    // Only targetDirectory changes here; enabled keeps its current value.
    updateMovieRatingRule(store, rule.id) { it.copy(targetDirectory = path) }
    addGrantedFolder(store, path)
}
