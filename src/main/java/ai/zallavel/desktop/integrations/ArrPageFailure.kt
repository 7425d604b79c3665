package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError

/** Maps [IntegrationError] cases to user-facing (title, message) pairs. */
data class ArrPageFailure(val title: String, val message: String) {
    companion object {
        /**
         * Branch order matters: null is tested first, so the final branch can read error.message
         * without a null check, falling back to toString() when the message is null.
         */
        fun describing(error: Throwable?, service: String, serverURL: String): ArrPageFailure =
            when {
                error == null -> ArrPageFailure(
                    title = "Connection Failed",
                    message = "Connection test failed. Please verify your server URL and API key are correct."
                )
                // Cases are matched by equality, so only these exact IntegrationError values get a
                // tailored message; any other Throwable reaches the generic branch.
                error == IntegrationError.AuthenticationFailed -> ArrPageFailure(
                    title = "Authentication Failed",
                    message = "The API key was rejected by the server. Please check your API key in " +
                        "$service Settings → General → Security."
                )
                error == IntegrationError.ServerNotReachable -> ArrPageFailure(
                    title = "Server Not Reachable",
                    message = "The server is not reachable at \"$serverURL\". Please verify the URL and " +
                        "make sure $service is running."
                )
                error == IntegrationError.ConnectionFailed -> ArrPageFailure(
                    title = "Connection Failed",
                    message = "Could not establish a connection. The server may be offline or the URL " +
                        "may be incorrect."
                )
                else -> ArrPageFailure(
                    title = "Connection Failed",
                    message = "An unexpected error occurred: ${error.message ?: error.toString()}"
                )
            }
    }
}
