package ai.zallavel.desktop.integrations

/** Which connection-form field a [ConnectionFailure] marks red. */
internal enum class ConnectionFailureField { ApiKey, ServerURL, Both }
