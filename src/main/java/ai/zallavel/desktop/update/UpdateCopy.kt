package ai.zallavel.desktop.update

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every word the updater shows the user, in one place.
 */
object UpdateCopy {
    // The two announcement titles.
    const val REQUIRED_TITLE = "ZallaVel needs to update"
    const val REMINDER_TITLE = "A new version of ZallaVel is available"

    const val UPDATE_NOW = "Update Now"
    const val REMIND_LATER = "Remind Me Later"
    const val SKIP = "Skip This Version"

    const val AUTO_TOGGLE = "Install updates automatically"
    const val AUTO_NOTE = "Downloads in the background and installs when ZallaVel isn't busy."
    const val CHECK = "Check for Updates"
    const val FAILED_BODY =
        "Nothing changed: you're still on the earlier version, and your settings and library are as they were."

    /**
     * The update summary. States the offered version and the installed one.
     */
    fun reminderLine(feed: UpdateFeed, installed: String, required: Boolean): String = if (required) {
        "ZallaVel ${feed.version} is required to keep working with your account " +
            "(you have $installed)."
    } else {
        "ZallaVel ${feed.version} is ready to install. You have $installed."
    }

    /** Title of the post-update "what's new" window. */
    fun updatedTitle(version: String): String = "ZallaVel was updated to $version"

    /** Title of the failure window. */
    fun failedTitle(version: String): String = "The update to $version didn't install"

    /** Entry title: "0.2.0 · May 3", or just the version if the date doesn't parse. */
    fun noteHeading(note: ReleaseNote): String {
        // A malformed or empty date makes parse throw. The heading then falls back to the bare
        // version instead of failing.
        val date = runCatching {
            // Locale.US keeps the month name in English whatever the system locale is, giving
            // headings like "May 3".
            LocalDate.parse(note.date).format(DateTimeFormatter.ofPattern("MMMM d", Locale.US))
        }.getOrNull()
        return if (date == null) note.version else "${note.version} · $date"
    }

    /**
     * Where the user stands, in one line. [skipped] is the version they chose to
     * skip, so a ready update they declined says so.
     */
    fun status(state: UpdateState, installed: String, skipped: String?): String = when (state) {
        UpdateState.Idle -> "ZallaVel $installed"
        UpdateState.Checking -> "Checking for updates…"
        is UpdateState.UpToDate -> "ZallaVel $installed · You're up to date"
        is UpdateState.Downloading -> "Downloading ${state.feed.version}… ${percent(state.received, state.total)}%"
        is UpdateState.Ready -> if (state.feed.version == skipped) {
            "ZallaVel ${state.feed.version} is available (skipped)"
        } else {
            "ZallaVel ${state.feed.version} is ready to install"
        }
        is UpdateState.Failed -> state.message
        is UpdateState.Installing -> "Installing ${state.feed.version}…"
    }

    /**
     * A total of zero or less means the size is unknown, so this shows 0 instead of dividing by
     * zero. The result is capped at 100 in case more bytes arrive than announced. For example, 512
     * of 2048 gives 25.
     */
    private fun percent(received: Long, total: Long): Long =
        if (total <= 0) 0L else (received * 100 / total).coerceIn(0, 100)
}
