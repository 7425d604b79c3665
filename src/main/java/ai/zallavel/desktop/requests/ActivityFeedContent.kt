package ai.zallavel.desktop.requests

/** Which whole-block state the feed shows. */
enum class ActivityFeedContent {
    /** Nothing has happened yet. */
    noActivity,

    /** There is activity, but the chip filter hides every row. */
    filteredOut,

    /** Rows to show. */
    rows;

    /**
     * Zero updates is checked first, so of(0, 0) gives noActivity while of(5, 0) gives
     * filteredOut.
     */
    companion object {
        /**
         * @param updates Number of rows before the chip filters.
         * @param shown   Number of rows after the chip filters.
         */
        fun of(updates: Int, shown: Int): ActivityFeedContent =
            if (updates == 0) noActivity
            else if (shown == 0) filteredOut
            else rows
    }
}
