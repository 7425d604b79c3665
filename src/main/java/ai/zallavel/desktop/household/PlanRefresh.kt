package ai.zallavel.desktop.household

import kotlin.random.Random

/**
 * Decides when the desktop app asks the server whether the plan changed: on window focus, while a
 * browser checkout is outstanding, and on a heartbeat that backs off when beats go unanswered.
 */
internal class PlanRefresh(
    private val foregroundIntervalMs: Long = FOREGROUND_INTERVAL_MS,
    private val browserWaitMs: Long = BROWSER_WAIT_MS,
) {
    /** What to do when the window comes to the front. */
    enum class Action {
        Nothing,

        /** One read, then stop. */
        ReadOnce,
        PollAfterCheckout,
    }

    /**
     * Null means no checkout is outstanding.
     */
    private var browserOpenedAt: Long? = null
    private var lastReadAt: Long? = null

    /** Consecutive beats that went unanswered, driving the backoff. */
    private var unansweredBeats = 0

    /** How many household screens are currently shown; while any is, beats run at the short interval. */
    private var householdPages = 0

    fun householdPage(shown: Boolean) {
        // Floored at zero so an unmatched hide cannot leave the count negative.
        householdPages = if (shown) householdPages + 1 else (householdPages - 1).coerceAtLeast(0)
    }

    companion object {
        const val FOREGROUND_INTERVAL_MS = 10 * 60 * 1000L
        const val BROWSER_WAIT_MS = 30L * 60 * 1000L

        /** Poll delays after a checkout was opened. */
        val AFTER_CHECKOUT_MS = listOf(0L, 3_000L, 10_000L, 30_000L, 60_000L, 120_000L)

        /** Poll delays after the plan changed. */
        val AFTER_CHANGE_MS = listOf(0L, 2_000L, 5_000L, 10_000L, 20_000L, 40_000L)

        const val HEARTBEAT_MS = 15 * 60 * 1000L
        /**
         * The upper bound of nextLong is exclusive, so the +1 makes the gap run from 14 to 16
         * minutes, both ends included.
         */
        const val HEARTBEAT_JITTER_MS = 60 * 1000L
        const val HOUSEHOLD_PAGE_MS = 15 * 1000L

        /** Delays for the first, second, ... unanswered beat. */
        val BACKOFF_MS = listOf(60_000L, 2 * 60_000L, 5 * 60_000L, 15 * 60_000L)
    }

    /**
     * The gap before the next heartbeat: the backoff step after unanswered beats, a short interval while a
     * household page is shown, otherwise the long heartbeat with some jitter.
     */
    fun nextBeatMs(random: Random): Long =
        when {
            // The nth unanswered beat waits BACKOFF_MS[n - 1], so the third waits five minutes.
            unansweredBeats in 1..BACKOFF_MS.size -> BACKOFF_MS[unansweredBeats - 1]

            // Past the end of the backoff, a shown household page stays on the longest backoff step.
            unansweredBeats > BACKOFF_MS.size && householdPages > 0 -> BACKOFF_MS.last()

            // Reached only with no unanswered beats. Past the backoff with no household page
            // shown, the jittered heartbeat applies again.
            householdPages > 0 -> HOUSEHOLD_PAGE_MS

            else -> HEARTBEAT_MS + random.nextLong(-HEARTBEAT_JITTER_MS, HEARTBEAT_JITTER_MS + 1)
        }

    /** An answered beat resets the backoff; an unanswered one moves it a step further. */
    fun beatAnswered(answered: Boolean) {
        // Not capped. Counts beyond the backoff list are handled in nextBeatMs.
        unansweredBeats = if (answered) 0 else unansweredBeats + 1
    }

    /** Records when checkout was opened in the browser. */
    fun checkoutOpened(now: Long) {
        browserOpenedAt = now
    }

    fun planChanged() {
        // A changed plan ends the wait for the browser checkout.
        browserOpenedAt = null
    }

    /** Note that the plan was actually read, so the next check can decide whether it is due. */
    fun planRead(now: Long) {
        lastReadAt = now
    }

    /** True while checkout was opened less than [browserWaitMs] ago; a stale mark is cleared. */
    fun awaitingBrowser(now: Long): Boolean {
        val openedAt = browserOpenedAt ?: return false
        // With a 30 minute wait, a checkout opened at 0 still counts at 29:59 but not at 30:00.
        if (now - openedAt < browserWaitMs) return true

        browserOpenedAt = null
        return false
    }

    /**
     * Called when the window comes to the front. Polls while a checkout is outstanding, otherwise reads
     * once unless the last read is still recent.
     */
    fun windowFocused(now: Long): Action {
        // An outstanding checkout polls even if the plan was read recently.
        if (awaitingBrowser(now)) return Action.PollAfterCheckout

        val lastReadAt = lastReadAt
        // Before any recorded read, focusing always reads once.
        return if (lastReadAt != null && now - lastReadAt < foregroundIntervalMs) Action.Nothing else Action.ReadOnce
    }
}
