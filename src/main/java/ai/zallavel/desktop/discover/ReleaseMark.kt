package ai.zallavel.desktop.discover

data class ReleaseMark(val kind: Kind, val label: String, val shortLabel: String) {
    /**
     * Any exhaustive when over Kind stops compiling when a third case is added.
     */
    enum class Kind { Upcoming, Announced }
}
