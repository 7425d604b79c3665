package ai.zallavel.desktop.integrations

import kotlinx.coroutines.Job

/** Coroutine jobs for the Plex PIN sign-in: polling and countdown. */
internal class PlexPinJobs {
    /**
     * Null means no poll was started. Keeping the Job lets it be cancelled later.
     */
    var poll: Job? = null
    var countdown: Job? = null
}
