package ai.zallavel.desktop.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State for the notice raised when Radarr and/or Sonarr report an empty library.
 */
class LibrarySyncProtection {
    /** True when the protection notice applies. */
    var active by mutableStateOf(false)

    /** Hides the notice once set. */
    var dismissed by mutableStateOf(false)

    /** Radarr reported an empty library (zero movies). */
    var radarr by mutableStateOf(false)

    /** Sonarr reported an empty library (zero series). */
    var sonarr by mutableStateOf(false)

    /** Number of items kept. */
    var protectedItemCount by mutableStateOf(0)

    /** Only the household owner sees this notice. */
    var isHouseholdOwner by mutableStateOf(true)

    /**
     * Dismissing hides the notice but leaves active set; non-owners never see it.
     */
    val shouldShow: Boolean get() = isHouseholdOwner && active && !dismissed

    val message: String
        get() {
            // With neither flag set, the Radarr wording is used.
            val which = when {
                radarr && sonarr -> "Radarr and Sonarr show nothing"
                sonarr -> "Sonarr shows no series"
                else -> "Radarr shows no movies"
            }
            // Only exactly 1 takes the singular; 0 gives "your 0 items are kept".
            val count = if (protectedItemCount == 1) "your 1 item is kept" else "your $protectedItemCount items are kept"
            // Example: both flags, count 3 gives "Radarr and Sonarr show nothing, so your 3 items
            // are kept."
            return "$which, so $count."
        }
}
