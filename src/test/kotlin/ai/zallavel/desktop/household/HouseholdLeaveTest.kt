/*
 * Checks HouseholdLeave.confirm. The owner cannot leave, a member's leave passes the household id
 * and invite code to the leave function and fires the second callback once, and a thrown
 * HouseholdActionException becomes a Failed phase with the refusal text for the owner's name.
 */
package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActionException
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.Tier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HouseholdLeaveTest {

    /**
     * The viewer decides the role: "owner" matches householdId and is not a member, and any other
     * id is; the owner name Robin feeds refusedCopy.
     */
    private fun standing(viewer: String) = HouseholdStanding(
        Entitlement(Tier.Household, isHouseholdMember = viewer != "owner", householdOwnerName = "Robin"),
        HouseholdInfo(
            householdId = "owner",
            userId = viewer,
            inviteCode = "JOIN42",
            myName = null,
            members = listOf(Member("owner", "Robin", isOwner = true), Member("sam", "Sam", isOwner = false)),
            liveInvites = emptyList(),
        ),
    )

    @Test
    fun onlyAMemberLeavesAndARefusalSaysTheyStayed() = runBlocking {
        val calls = mutableListOf<Pair<String, String>>()
        var beats = 0
        val leave = HouseholdLeave({ id, code -> calls += id to code; true }, { beats++ })

        assertFalse(leave.confirm(standing("owner")))
        assertTrue(leave.confirm(standing("sam")))
        // Only Sam's confirm reached the leave function, once, with household id "owner" and code
        // JOIN42.
        assertEquals(listOf("owner" to "JOIN42"), calls)
        assertEquals(1, beats)

        val refused = HouseholdLeave({ _, _ -> throw HouseholdActionException("no") }, {})
        // Here the leave function throws, so confirm returns false and the phase has to carry the
        // refusal text.
        assertFalse(refused.confirm(standing("sam")))
        assertEquals(HouseholdLeave.Phase.Failed(HouseholdLeave.refusedCopy("Robin")), refused.phase.value)
    }
}
