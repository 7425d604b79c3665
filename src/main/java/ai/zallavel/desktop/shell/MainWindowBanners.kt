package ai.zallavel.desktop.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The transient signals the main window shows in its banner column, plus the callbacks its banners
 * trigger.
 *
 * Each field is a single value: the message text for an action / removal failure, a request count +
 * names for iOS requests, the names of unreachable servers, or a bool for the household-invite
 * suggestion and planUnconfirmed. [isEmpty] decides visibility and [requestNames] names the
 * requesters.
 *
 * All plain Compose mutable state.
 */
class MainWindowBanners {
    var actionFailure: String? by mutableStateOf(null)
    var removalFailure: String? by mutableStateOf(null)
    var iosRequests: IOSRequests? by mutableStateOf(null)
    var suggestsHouseholdInvites by mutableStateOf(false)
    var unreachableServerNames: String? by mutableStateOf(null)
    var planUnconfirmed by mutableStateOf(false)

    /** Retry action for the planUnconfirmed banner. */
    var retryPlan: () -> Unit = {}
    /** Action for the iOS requests banner. */
    var processIOSRequests: () -> Unit = {}

    /**
     * Only the six signal fields count; the two callbacks never affect emptiness.
     */
    fun isEmpty(): Boolean = actionFailure == null && removalFailure == null && iosRequests == null &&
        !suggestsHouseholdInvites && unreachableServerNames == null && !planUnconfirmed

    /**
     * count comes from the caller and may differ from the number of entries in names.
     */
    data class IOSRequests(val count: Int, val names: String)

    companion object {
        /**
         * Joins requester names for the banner: up to [shown] names, comma separated, and a trailing
         * "and N more" when there are more than [shown]; otherwise the last name is joined with "and".
         */
        fun requestNames(titles: List<String>, shown: Int): String {
            // Negative shown makes take throw IllegalArgumentException.
            val head = titles.take(shown)
            val more = titles.size - head.size
            return when {
                // ["A","B","C","D"] with shown 2 gives "A, B and 2 more".
                more > 0 -> head.joinToString(", ") + " and $more more"
                // Covers the empty list (giving "") and a single name.
                head.size <= 1 -> head.joinToString()
                else -> head.dropLast(1).joinToString(", ") + " and ${head.last()}"
            }
        }
    }
}
