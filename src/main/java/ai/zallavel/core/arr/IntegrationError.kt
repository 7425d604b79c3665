package ai.zallavel.core.arr

/**
 * How a call to Radarr, Sonarr or Prowlarr failed. The fixed cases are single values, so
 * callers compare them by equality; [ItemAlreadyExists] and [Unknown] carry their own text.
 */
sealed class IntegrationError(message: String) : Exception(message) {

    /** The server answered 401 or 403: the API key was refused. */
    object AuthenticationFailed : IntegrationError("The API key was rejected by the server.")

    /** Nothing answered at the address: refused, unknown host or no route. */
    object ServerNotReachable : IntegrationError("The server is not reachable.")

    /** The server was found but the exchange broke off (timeout, reset, bad answer). */
    object ConnectionFailed : IntegrationError("The connection to the server failed.")

    /** No connection or no stored API key for it. */
    object MissingConfiguration : IntegrationError("The service is not set up.")

    /** The server already holds what was being added. */
    class ItemAlreadyExists(message: String = "It already exists on the server.") : IntegrationError(message)

    class Unknown(message: String) : IntegrationError(message)
}
