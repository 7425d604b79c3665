package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.SettingsStore

internal suspend fun chooseCategoryDestination(store: SettingsStore, rule: MovieCategoryRule) {
    // A cancelled picker returns null, leaving rules and granted folders unchanged.
    val path = chooseFolder("Select Destination Folder") ?: return
    store.movieCategoryRules = store.movieCategoryRules.map { existingRule ->
        if (existingRule.id == rule.id) {
            // Choosing a destination also enables the rule.
            existingRule.copy(isEnabled = true, targetDirectory = path)
        } else {
            existingRule
        }
    }
    addGrantedFolder(store, path)
}
