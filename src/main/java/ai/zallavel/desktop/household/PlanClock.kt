package ai.zallavel.desktop.household

/** Reads the time. [System] reads the two real clocks. */
interface PlanClock {
    fun monotonicMs(): Long
    fun wallMs(): Long

    object System : PlanClock {
        /**
         * Whole milliseconds from nanoTime, which only measures elapsed time, not dates.
         */
        override fun monotonicMs(): Long = java.lang.System.nanoTime() / 1_000_000
        override fun wallMs(): Long = java.lang.System.currentTimeMillis()
    }
}
