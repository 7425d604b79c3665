package ai.zallavel.desktop.update

/**
 * The "What's new" note shown when a version is applied.
 *
 * [date] is an ISO date (YYYY-MM-DD). Only the month and day are shown:
 * "0.2.0 · May 3".
 */
data class ReleaseNote(
    val version: String,
    val date: String,
    val new: List<String> = emptyList(),
    val improved: List<String> = emptyList(),
    val fixed: List<String> = emptyList(),
) {
    /** The non-empty sections, in display order. */
    val sections: List<Pair<String, List<String>>>
        get() = listOf("New" to new, "Improved" to improved, "Fixed" to fixed)
            .filter { it.second.isNotEmpty() }
}
