package ai.zallavel.desktop.integrations

/**
 * Progress state of a bulk add.
 */
sealed class BulkAddState {
    /**
     * Idle carries no data, so one shared instance stands for every state with nothing in
     * progress.
     */
    data object Idle : BulkAddState()
    data class Adding(val current: Int, val total: Int, val currentName: String) : BulkAddState()
    data class Complete(val added: Int, val skipped: Int, val failed: Int) : BulkAddState()
}
