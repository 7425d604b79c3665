package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SonarrTrashConfiguration

/** Which episodes of a new show are looked for. */
enum class TrashMonitorType(val raw: String) {
    /**
     * The raw values are the stored spellings. Renaming one means stored values no longer match
     * it.
     */
    ALL("all"),
    CURRENT_AND_FUTURE("currentAndFuture"),
    FUTURE("future"),
    ;

    val displayName: String
        get() = when (this) {
            ALL -> "All episodes"
            CURRENT_AND_FUTURE -> "Current season onward"
            FUTURE -> "Future seasons only"
        }

    val description: String
        get() = when (this) {
            ALL -> "Look for every episode of every season."
            CURRENT_AND_FUTURE -> "Look for the season now airing and every season after it."
            FUTURE -> "Look only for seasons that have not aired yet."
        }

    val configuration: SonarrTrashConfiguration.MonitorType
        get() = when (this) {
            ALL -> SonarrTrashConfiguration.MonitorType.ALL
            CURRENT_AND_FUTURE -> SonarrTrashConfiguration.MonitorType.CURRENT_AND_FUTURE
            FUTURE -> SonarrTrashConfiguration.MonitorType.FUTURE
        }

    companion object {
        /**
         * Returns null when raw is null or matches no entry exactly.
         */
        fun of(raw: String?): TrashMonitorType? = entries.firstOrNull { it.raw == raw }
    }
}
