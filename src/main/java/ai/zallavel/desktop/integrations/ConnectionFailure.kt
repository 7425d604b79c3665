package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError

/** Where a connect-test failure should mark the form, under the shared vocabulary:
 *  authentication failed → API key, server unreachable/refused → URL, anything else →
 *  both. */
internal class ConnectionFailure(
    val target: ConnectionFailureField,
    val text: ArrPageFailure,
) {
    /**
     * Both sets both flags: each flag is false only when the other field alone is the target.
     */
    val marksServerURL: Boolean get() = target != ConnectionFailureField.ApiKey
    val marksAPIKey: Boolean get() = target != ConnectionFailureField.ServerURL

    /** The message shown under the marked field. */
    val detail: String get() = text.message

    companion object {
        fun describing(
            error: Throwable?,
            service: String,
            serverURL: String,
        ): ConnectionFailure {
            // Errors are matched by equality, so null and any unlisted error fall to Both.
            val field = when (error) {
                IntegrationError.AuthenticationFailed -> ConnectionFailureField.ApiKey
                IntegrationError.ServerNotReachable,
                IntegrationError.ConnectionFailed,
                -> ConnectionFailureField.ServerURL
                else -> ConnectionFailureField.Both
            }
            return ConnectionFailure(
                target = field,
                text = ArrPageFailure.describing(error, service, serverURL),
            )
        }
    }
}
