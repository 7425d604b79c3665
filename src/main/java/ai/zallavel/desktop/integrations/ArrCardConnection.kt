package ai.zallavel.desktop.integrations

/**
 * The per-app slice of a persisted connection row.
 */
internal class ArrCardConnection(
    val id: String,
    val serverURL: String,
    val isFullyConfigured: Boolean,
)
