package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.AppDisplayMode
import ai.zallavel.core.settings.AppTheme
import ai.zallavel.core.settings.SettingsStore

/** Plain value-snapshot of every [SettingsStore] property the Settings view reads. */
internal class PreferencesValues(store: SettingsStore) {
    /**
     * Every field is read once, at construction. Later store changes are not reflected, so build a
     * new snapshot to see them.
     */
    val notificationsEnabled: Boolean = store.notificationsEnabled
    val notifyOnSuccess: Boolean = store.notifyOnSuccess
    val notifyOnFailure: Boolean = store.notifyOnFailure
    val notifyOnAutoProcessing: Boolean = store.notifyOnAutoProcessing
    val notifyOnHouseholdMemberItems: Boolean = store.notifyOnHouseholdMemberItems
    val dailyHighlightEnabled: Boolean = store.dailyHighlightEnabled
    /**
     * Copied as stored, with no range check or clamping here.
     */
    val dailyHighlightHour: Int = store.dailyHighlightHour
    val appTheme: AppTheme = store.appTheme
    val showLabelsInToolbar: Boolean = store.showLabelsInToolbar
    val launchAtLogin: Boolean = store.launchAtLogin
    val appDisplayMode: AppDisplayMode = store.appDisplayMode
    val analyticsEnabled: Boolean = store.analyticsEnabled
    val iCloudSyncEnabled: Boolean = store.iCloudSyncEnabled
    val isDemoMode: Boolean = store.isDemoMode
}
