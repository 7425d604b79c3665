package ai.zallavel.core.notifications

/** Whether the OS lets this app show notifications. */
enum class NotificationAuthorization {
    AUTHORIZED,
    DENIED,
}
