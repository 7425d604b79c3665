package ai.zallavel.core.notifications

import ai.zallavel.core.settings.SettingsStore

/**
 * Posts the app's notifications through [notifier], none while the
 * notifications switch in Preferences is off.
 */
class NotificationCenterService(
    private val notifier: Notifier,
    private val settings: SettingsStore,
) {

    /** False when nothing was shown. */
    fun post(id: String, title: String, body: String, category: String, sound: Boolean = true): Boolean =
        settings.notificationsEnabled && notifier.post(id, title, body, sound, category)
}
