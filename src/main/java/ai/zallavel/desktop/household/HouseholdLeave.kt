package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActionException
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Member-side "leave this household" flow.
 *
 * There is deliberately NO local wipe here: only the membership is released, and the
 * next standing refresh decides what the surface shows.
 *
 * The authenticated call itself is injected, so the flow can be exercised against a
 * recording fake.
 */
class HouseholdLeave(
    /**
     * The leave call, given the household id and its invite code: true once the
     * membership is gone. Throws when the leave is refused or unreachable.
     */
    private val leave: suspend (householdId: String, inviteCode: String) -> Boolean,
    /** Forces an immediate standing refresh. */
    private val beatNow: () -> Unit,
) {
    private val state = MutableStateFlow<Phase>(Phase.Idle)

    /** The states this surface walks through. No `Success` terminal: a completed
     *  leave returns to Idle. */
    sealed interface Phase {
        data object Idle : Phase
        data object Leaving : Phase
        data class Failed(val message: String) : Phase
    }

    val phase: StateFlow<Phase>
        get() = state.asStateFlow()

    /** Presentation hook set by the hosting surface; a no-op by default. */
    var present: () -> Unit = {}

    /** Returned to Idle, or reopened at a member card with no sign it was just
     *  attempted. A flow already Leaving is left alone. */
    fun reset() {
        // Only a settled state is cleared, so reset can't hide an in-flight leave.
        if (state.value != Phase.Leaving) state.value = Phase.Idle
    }

    /**
     * Runs the release. Returns true once the server has confirmed the leave, so
     * the caller can close the dialog and let the re-heartbeat repaint the surface.
     * Never clears local library data.
     */
    suspend fun confirm(standing: HouseholdStanding?): Boolean {
        // A null standing, a non-member, or a household without an id returns false without ever
        // entering Leaving.
        val member = standing?.takeIf { it.isHouseholdMember } ?: return false
        val householdId = member.household.householdId ?: return false
        // Stops a second confirm while one is in flight. That call returns false and leaves the
        // running leave's state untouched.
        if (state.value == Phase.Leaving) return false
        state.value = Phase.Leaving
        val confirmed = try {
            leave(householdId, member.household.inviteCode)
        } catch (cancelled: CancellationException) {
            state.value = Phase.Idle
            throw cancelled
        } catch (refused: HouseholdActionException) {
            // A rejection folds to one honest cause: the member is still in their household.
            AppLogger.warning("[Household] Leave refused: ${refused.message}")
            state.value = Phase.Failed(refusedCopy(member.entitlement.householdOwnerName))
            return false
        } catch (unreachable: Exception) {
            AppLogger.warning("[Household] Leave did not reach the server: ${unreachable.message}")
            state.value = Phase.Failed(UNREACHABLE)
            return false
        }
        // Pull the new standing now rather than waiting out the interval.
        beatNow()
        // A false result means the server answered without confirming, so the member gets NOT_LEFT
        // rather than Idle.
        state.value = if (confirmed) Phase.Idle else Phase.Failed(NOT_LEFT)
        return confirmed
    }

    companion object {
        /** The row on the member card that opens the dialog, and its title. */
        const val CARD_TITLE = "Membership"
        const val CARD_ACTION = "Leave Household…"

        /** The stakes of leaving: the member returns to Free and can start their
         *  own household. */
        const val CARD_DETAIL = "Leave to start your own on the Free plan."

        /** The member body's headline, naming the owner when known. */
        fun cardHeadline(ownerName: String?): String = if (ownerName != null) {
            "You're in $ownerName's household"
        } else {
            "You're in someone else's household"
        }

        /** Named in full: the member has to understand what they give up. */
        fun title(ownerName: String?): String = if (ownerName != null) {
            "Leave $ownerName's Household?"
        } else {
            "Leave This Household?"
        }

        fun body(ownerName: String?): String {
            // An owner name gets "'s" appended. A null name reads "this household's library".
            val whose = ownerName?.let { "$it's" } ?: "this household's"
            return "You'll stop sharing $whose library and requests. Your settings " +
                "stay. You can start your own household."
        }

        const val ACTION = "Leave Household"
        const val CANCEL = "Cancel"
        const val LEAVING = "Leaving…"

        /** The refused terminal line, precisely worded: the member is STILL a
         *  member. */
        fun refusedCopy(ownerName: String?): String {
            // A null owner gives "Couldn't leave this household."
            val whose = ownerName?.let { "$it's" } ?: "this"
            return "Couldn't leave $whose household. You're still a member. " +
                "Try again in a moment."
        }

        const val NOT_LEFT =
            "Couldn't confirm that you left, so you're still a member. Try again in a moment."
        const val UNREACHABLE =
            "Couldn't reach ZallaVel, so you're still a member. " +
                "Check your connection and try again."
    }
}
