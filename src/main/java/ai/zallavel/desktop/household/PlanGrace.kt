package ai.zallavel.desktop.household

import kotlin.math.max

/** Times the grace period after the last plan confirmation. The time elapsed
 * since then is the largest of the monotonic clock, the wall clock and, when
 * both timestamps are known, the server's clock. */
internal class PlanGrace(private val clock: PlanClock = PlanClock.System) {

    private var confirmedMono: Long? = null
    /**
     * forget leaves this value; lapsed ignores it while confirmedMono is null.
     */
    private var confirmedWall: Long = 0L
    private var confirmedServer: Long? = null

    /** Records a fresh confirmation. */
    fun confirmed(serverDateMs: Long?) {
        confirmedMono = clock.monotonicMs()
        confirmedWall = clock.wallMs()
        confirmedServer = serverDateMs
    }

    /** Drops the last confirmation, so [lapsed] reports true until the next one. */
    fun forget() {
        confirmedMono = null
        confirmedServer = null
    }

    /** True when there has been no confirmation, or once [GRACE_MS] has passed
     * since the last one by whichever clock shows the most time elapsed. */
    fun lapsed(serverDateMs: Long?): Boolean {
        val mono = confirmedMono ?: return true
        // Server-side elapsed time counts only when both server timestamps are known.
        val onServerTime = serverDateMs?.let { now -> confirmedServer?.let { now - it } } ?: 0L
        // With the largest reading, turning one clock back cannot extend the grace period.
        val byLocalTime = max(clock.monotonicMs() - mono, max(clock.wallMs() - confirmedWall, onServerTime))
        return byLocalTime >= GRACE_MS
    }

    companion object {
        /**
         * 48 hours: 48 × 3_600_000 = 172_800_000 ms.
         */
        const val GRACE_MS: Long = 48L * 60L * 60L * 1_000L
    }
}
