package ai.zallavel.desktop.onboarding

import kotlinx.coroutines.Job

// One PIN cycle's background work — the polling job and its countdown —
// as a single unit with a single teardown, so no stale poller is left
// running once the cycle is cancelled.
internal class OnboardingPlexJobs {
    var poll: Job? = null
    var countdown: Job? = null

    /**
     * Nulling each job after cancelling makes a second cancel a no-op and leaves the slots free
     * for the next cycle.
     */
    fun cancel() {
        poll?.cancel()
        poll = null
        countdown?.cancel()
        countdown = null
    }
}
