/*
 * Checks which household members the owner is shown as still needing Plex access. The household
 * holds the owner, sam, a member with id device-1, and kim, whose extras record an email.
 */
package ai.zallavel.core.household

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MemberServerAccessTest {

    private val owner = Member("owner", "Robin", isOwner = true)
    private val sam = Member("sam", "Sam", isOwner = false)

    private fun household(viewer: String, members: List<Member>) =
        HouseholdInfo(householdId = "owner", userId = viewer, inviteCode = "CODE", myName = null, members = members, liveInvites = emptyList())

    @Test
    fun onlyTheOwnerSeesMembersWithoutPlexAccess() {
        val device = Member("device-1", "My laptop", isOwner = false)
        val house = household("owner", listOf(owner, sam, device, Member("kim", "Kim", isOwner = false)))
        val extras = mapOf("kim" to MemberExtras(null, "kim@example.com"))

        // Only sam remains: the owner is skipped, device-1 is left out, and kim counts as shared
        // through the recorded email.
        val pending = MemberServerAccess.membersNeedingAccess(house, true, ActiveMediaServer.Plex(null), extras)
        assertEquals(listOf("sam"), pending.map { it.first })
        assertEquals(MemberServerAccess.PlexShared("kim@example.com"), MemberServerAccess.of(ActiveMediaServer.Plex(null), extras["kim"]))
        // Passing false instead of true empties the list.
        assertTrue(MemberServerAccess.membersNeedingAccess(house, false, ActiveMediaServer.Plex(null), extras).isEmpty())
        // The heading puts the count before the server's name.
        assertEquals("2 members need Plex access", MemberServerAccess.checklistHeading(2, plex = true))
        // "kim@example", lacking a part after its domain, is rejected.
        assertFalse(MemberServerAccess.isValidEmail("kim@example"))
    }
}
