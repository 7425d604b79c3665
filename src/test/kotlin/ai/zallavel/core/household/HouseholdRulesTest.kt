/*
 * Checks the household rules that need no server: which capabilities each Tier includes, how a
 * HouseholdStanding gates features and counts seats, and when an invite is refused. It also checks
 * the option lists for age ratings and request limits, and how invite status words map to
 * InviteStanding. Each standing pairs an Entitlement with a HouseholdInfo whose household id is
 * "owner". Setting the viewer to "sam" therefore makes the viewer a plain member rather than the
 * owner.
 */
package ai.zallavel.core.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.core.net.Tier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HouseholdRulesTest {

    private val owner = Member("owner", "Robin", isOwner = true)
    private val sam = Member("sam", "Sam", isOwner = false)

    /**
     * Invites are numbered from 1, and with invites = 0 the range 1..0 is empty.
     */
    private fun household(viewer: String, members: List<Member>, invites: Int = 0) = HouseholdInfo(
        householdId = "owner",
        userId = viewer,
        inviteCode = "CODE",
        myName = null,
        members = members,
        liveInvites = (1..invites).map { PendingInvite("i$it", "C$it", "Guest $it") },
    )

    /**
     * The defaults describe the owner alone, with no invites and no bought seats.
     */
    private fun standing(tier: Tier, viewer: String = "owner", members: List<Member> = listOf(owner), invites: Int = 0, bought: Int = 0) =
        HouseholdStanding(Entitlement(tier, purchasedMemberSeats = bought), household(viewer, members, invites))

    @Test
    fun tiersIncludeEveryCapabilityAtOrBelowTheirRank() {
        assertFalse(Tier.Free.includes(TierCapability.CuratedLists))
        assertTrue(Tier.Personal.includes(TierCapability.CuratedLists))
        assertFalse(Tier.Personal.includes(TierCapability.HouseholdInvites))
        // Household includes every capability.
        assertTrue(TierCapability.entries.all { Tier.Household.includes(it) })
        // Each tier's next upgrade is the tier after it, and the top tier has none.
        assertEquals(listOf(Tier.Personal, Tier.Household, null), Tier.entries.map { it.nextUpgradeTier })
    }

    @Test
    fun gatesFollowTheStandingAndAnUnknownStandingIsFree() {
        // A null standing allows nothing, as on Free.
        assertFalse(null.allows(TierCapability.CuratedLists))
        assertTrue(standing(Tier.Personal).allows(TierCapability.CuratedLists))
        assertFalse(standing(Tier.Personal).allows(TierCapability.MemberAgeRatings))

        // A member whose owner's plan ended reads the Free tier from the server.
        val ended = standing(Tier.Free, viewer = "sam", members = listOf(owner, sam))
        // A viewer who is a member of another's household and reads Free counts as a member whose
        // owner's plan ended. On the Household tier, the same member does not.
        assertTrue(ended.isHouseholdMember && ended.householdPlanEnded)
        assertFalse(ended.isHouseholdOwner)
        assertEquals("owner", ended.ownerUserId)
        assertFalse(standing(Tier.Household, viewer = "sam", members = listOf(owner, sam)).householdPlanEnded)
    }

    @Test
    fun seatsAreIncludedPlusBoughtLessMembersAndLiveInvites() {
        val full = standing(Tier.Household, members = listOf(owner, sam), invites = 6, bought = 2)
        // Total seats are the included seats plus the two bought.
        assertEquals(includedMemberSeats + 2, full.totalMemberSeats)
        // Sam and six live invites fill all seven seats, leaving none open.
        assertEquals(0, full.openMemberSeats)
        // The summary counts only sam, not the live invites, even though the invites still close
        // open seats.
        assertEquals("1 of 7 seats in use", full.seatSummary)
        // Personal includes no member seats, whatever was bought.
        assertEquals(0, standing(Tier.Personal, bought = 3).includedMemberSeats)
    }

    @Test
    fun anInviteIsRefusedToMembersPlanlessOwnersAndFullHouseholds() {
        // A Household owner with open seats gets no refusal, and neither does an unknown standing.
        assertNull(AddMemberCopy.inviteRefusal(standing(Tier.Household)))
        assertNull(AddMemberCopy.inviteRefusal(null))
        val refusals = listOf(
            standing(Tier.Household, viewer = "sam", members = listOf(owner, sam)),
            standing(Tier.Personal),
            standing(Tier.Household, invites = includedMemberSeats),
        ).map { AddMemberCopy.inviteRefusal(it) }
        // A member, an owner on Personal and a household whose invites fill the included seats
        // each get a different refusal text.
        assertEquals(3, refusals.filterNotNull().distinct().size)
    }

    @Test
    fun limitPickersKeepTheCurrentValue() {
        // The member options put -1 ahead of the age tiers.
        assertEquals(-1, AgeRatings.memberOptions.first().first)
        assertEquals(AgeRatings.tiers, AgeRatings.memberOptions.drop(1))
        // Passing 7 keeps that value in the list, which stays sorted after the leading -1.
        val values = RequestLimits.options(7).map { it.first }
        assertEquals(-1, values.first())
        assertTrue(7 in values)
        assertEquals(values.drop(1).sorted(), values.drop(1))
    }

    @Test
    fun inviteStatusesMapToStandings() {
        // Matching ignores case: "accepted" stands, and an unmatched status such as "expired"
        // gives null.
        assertEquals(InviteStanding.REMOVED, InviteStanding.of("Removed"))
        assertEquals(InviteStanding.LEFT, InviteStanding.of("left"))
        assertEquals(InviteStanding.STANDS, InviteStanding.of("accepted"))
        assertNull(InviteStanding.of("expired"))
    }
}
