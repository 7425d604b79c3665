package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import org.json.JSONObject

/** Plain, transient read of every automation setting, taken from the [SettingsStore]
 * once at construction.
 *
 * @see AutomationPlan
 */
internal class AutomationValues(store: SettingsStore) {
    /**
     * Every value is read once here, so later store changes need a new instance.
     */
    val autoApplyRenames: Boolean = store.autoApplyRenames
    val isWatcherEnabled: Boolean = store.isWatcherEnabled
    val watcherFolders: List<String> = store.watcherFolders
    /**
     * Same check as the folder condition in canEnableSubfolderScanning; an empty list means no
     * saved folder.
     */
    val hasSavedWatchFolder: Boolean = watcherFolders.isNotEmpty()
    val subfolderScanningEnabled: Boolean = store.subfolderScanningEnabled
    val subfolderCleanupEnabled: Boolean = store.subfolderCleanupEnabled
    val subfolderRemoveEmptyFolders: Boolean = store.subfolderRemoveEmptyFolders
    val cleanupExtensionStates: Map<String, Boolean> = store.cleanupExtensionStates
    val customCleanupExtensions: List<String> = store.customCleanupExtensions
    val rarDetectionEnabled: Boolean = store.rarDetectionEnabled
    val skipKeywords: List<String> = store.skipKeywords
    val skipKeywordsEnabled: Boolean = store.skipKeywordsEnabled
    val minimumMediaDurationEnabled: Boolean = store.minimumMediaDurationEnabled
    /**
     * Passed through as stored; no range check happens here.
     */
    val minimumMediaDurationMinutes: Int = store.minimumMediaDurationMinutes
    val trashShortDurationFiles: Boolean = store.trashShortDurationFiles
    val deleteOldFilesEnabled: Boolean = store.deleteOldFilesEnabled
    /**
     * Passed through as stored; no range check happens here.
     */
    val deleteOldFilesDays: Int = store.deleteOldFilesDays
    val autoDownloadSubtitles: Boolean = store.autoDownloadSubtitles
    val subtitleLanguage: String = store.subtitleLanguage
    val preferredAudioLanguage: String = store.preferredAudioLanguage
    val animeAllowOriginalLanguage: Boolean = store.animeAllowOriginalLanguage
    val allowOriginalLanguageForForeignShows: Boolean = store.allowOriginalLanguageForForeignShows
    val foreignLanguageSubtitleFallback: Boolean = store.foreignLanguageSubtitleFallback
    // Whether the saved Sonarr connection JSON prefers dubbed anime.
    val animeDubbedConflict: Boolean = animePreferenceIsDubbed(store.sonarrConnectionJson)
    // Subfolder scanning is only offered once auto-rename and the watcher are on
    // and at least one watch folder is saved.
    val canEnableSubfolderScanning: Boolean =
        autoApplyRenames && isWatcherEnabled && watcherFolders.isNotEmpty()
}

/**
 * Whether the saved Sonarr connection JSON prefers dubbed anime. Malformed JSON and a missing key
 * count as subbed; the comparison ignores case, so "Dubbed" counts as dubbed.
 */
internal fun animePreferenceIsDubbed(sonarrConnectionJson: String?): Boolean =
    sonarrConnectionJson?.let { runCatching { JSONObject(it).optString("animePreference") }.getOrNull() }
        ?.lowercase() == "dubbed"
