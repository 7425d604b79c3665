package ai.zallavel.desktop.household

import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Runs the plan beat loop: waits until the schedule's next beat is due, in
 * pauses of at most [SLICE_MS], stopping early when [signals] reports a change
 * or a pause was woken, then runs [beat] and hands its answer to [schedule].
 *
 * [pause] returns true when an explicit wake arrived. */
internal class PlanHeartbeat(
    private val schedule: PlanRefresh,
    private val signals: PlanWakeSignals,
    private val beat: suspend () -> Boolean,
    private val random: Random = Random.Default,
    private val pause: suspend (Long, Channel<Unit>) -> Boolean = { ms, channel -> withTimeoutOrNull(ms) { channel.receive() } != null },
) {
    // CONFLATED holds at most one pending wake: several wake calls end one wait, and trySend never
    // suspends.
    private val wakes = Channel<Unit>(Channel.CONFLATED)

    /** Ends the current or next wait early, so the beat runs sooner. */
    fun wake() {
        wakes.trySend(Unit)
    }

    suspend fun run() {
        while (true) {
            // Both schedule calls take its lock, so they cannot interleave with other code locking
            // it.
            val due = synchronized(schedule) { schedule.nextBeatMs(random) }
            var waited = 0L
            while (waited < due) {
                val slice = minOf(SLICE_MS, due - waited)
                // A wake sent before this pause is still buffered and ends it at once.
                val woken = pause(slice, wakes)
                // A woken pause breaks out next, so the overcount never delays a beat.
                waited += slice
                if (signals.check() || woken) break
            }
            val answered = beat()
            synchronized(schedule) { schedule.beatAnswered(answered) }
        }
    }

    companion object {
        // Longest single pause, so [signals] is checked at least this often.
        const val SLICE_MS = 30_000L
    }
}
