/*
 * Checks that PlanCardFooter.of picks the plan card's footer from an Entitlement and the tier
 * shown, one case per assertion.
 */
package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlanCardFooterTest {

    @Test
    fun purchasableAccountsAreOfferedTheNextTierAndOthersSeeWhoManagesThePlan() {
        val buyer = Entitlement(Tier.Free, purchaseUiAllowed = true)
        assertEquals(PlanCardFooter.Upgrade(Tier.Personal), PlanCardFooter.of(buyer, Tier.Free))
        // A buyer already on Household is offered nothing, so of returns null.
        assertNull(PlanCardFooter.of(buyer.copy(tier = Tier.Household), Tier.Household))

        val member = Entitlement(Tier.Household, isHouseholdMember = true, householdOwnerName = "Robin", source = "apple_receipt")
        // A source of apple_receipt wins over the owner's name; with source set to null, the
        // footer names the owner instead.
        assertEquals(PlanCardFooter.ManagedByApple, PlanCardFooter.of(member, Tier.Household))
        assertEquals(PlanCardFooter.HouseholdPlan("Robin"), PlanCardFooter.of(member.copy(source = null), Tier.Household))
    }
}
