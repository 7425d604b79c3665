package ai.zallavel.core.feedback

import org.json.JSONObject

/** What a feedback report tells about the setup, in coarse buckets rather than exact numbers. */
data class FeedbackDiagnosticsSummary(
    val mediaServer: String,
    val inboxState: Boolean,
    val librarySizeBucket: String,
    val watcherState: Boolean,
    val renameMode: String,
    val integrationStatus: Map<String, Boolean>,
    val osVersion: String,
    val chipName: String,
    val ramBucket: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("media_server", mediaServer)
        .put("inbox_state", inboxState)
        .put("library_size", librarySizeBucket)
        .put("watcher_state", watcherState)
        .put("rename_mode", renameMode)
        .put("integrations", JSONObject(integrationStatus))
        .put("os_version", osVersion)
        .put("chip", chipName)
        .put("ram", ramBucket)

    companion object {
        fun librarySizeBucket(count: Int): String = when {
            count <= 0 -> "0"
            count < 100 -> "1-99"
            count < 1_000 -> "100-999"
            count < 5_000 -> "1000-4999"
            else -> "5000+"
        }

        fun ramBucket(bytes: Long): String {
            val gb = bytes / (1L shl 30)
            return when {
                bytes <= 0 -> "unknown"
                gb < 8 -> "under 8 GB"
                gb < 16 -> "8-15 GB"
                gb < 32 -> "16-31 GB"
                else -> "32 GB or more"
            }
        }
    }
}
