package ai.zallavel.core.notifications

/**
 * Shows OS notifications.
 */
interface Notifier {

    fun authorization(): NotificationAuthorization

    /**
     * Shows one notification; [category] routes a click back to the app.
     * Returns false when nothing was shown.
     */
    fun post(id: String, title: String, body: String, sound: Boolean, category: String): Boolean

    /** Asks for permission where the OS has a prompt; true when notifications may be shown. */
    fun requestAuthorization(): Boolean = authorization() == NotificationAuthorization.AUTHORIZED
}
