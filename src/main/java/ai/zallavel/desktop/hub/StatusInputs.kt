package ai.zallavel.desktop.hub

/**
 * The inputs the hub status is derived from, grouped as a single value.
 *
 * @property processing the scan is running.
 * @property counts bucket counts.
 * @property total the total item count.
 * @property hasUserAction the user has acted at least once this run.
 * @property sessionCompleted items cleared in this session.
 * @property sessionTrashed items the user has Trashed this session.
 */
data class StatusInputs(
    val processing: Boolean,
    val counts: ItemCounts,
    val total: Int,
    val hasUserAction: Boolean,
    val sessionCompleted: Int,
    val sessionTrashed: Int,
)
