package ai.zallavel.desktop.integrations

/**
 * The per-app slice of a persisted connection row.
 */
private class ArrCardConnection(
    val id: String,
    val serverURL: String,
    val isFullyConfigured: Boolean,
)
