package ai.zallavel.desktop.plan

import ai.zallavel.core.household.nextUpgradeTier
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier

/**
 * What the footer of a plan card says, chosen in a fixed order from the entitlement.
 *
 * It answers two questions. "How do I manage this plan" (ManagedOnWindows, ManagedByApple,
 * HouseholdPlan, Granted) is drawn on the card this user is on. "How do I get more" (Upgrade) is
 * the only answer that points at anything to buy.
 */
sealed interface PlanCardFooter {

    /** The plan is billed through Paddle and managed on Windows. */
    data object ManagedOnWindows : PlanCardFooter

    /** The plan was bought through the App Store and is managed at Apple. */
    data object ManagedByApple : PlanCardFooter

    /** A household build: the plan is the owner's, not the payer's. */
    data class HouseholdPlan(val owner: String?) : PlanCardFooter

    /** An owner grant. */
    data object Granted : PlanCardFooter

    /**
     * Offers the next tier the user could buy. Null on the top tier, which has nothing above it.
     */
    data class Upgrade(val next: Tier) : PlanCardFooter

    companion object {
        /** Footer line for [Granted]. */
        const val GRANTED_LINE =
            "Provided by ZallaVel at no charge, nothing to renew or manage"

        /**
         * "Included with your household's plan" when the owner's name is missing or empty,
         * otherwise the plan is named after the owner.
         */
        fun includedLine(owner: String?): String =
            if (owner.isNullOrEmpty()) "Included with your household's plan"
            else "Included with $owner's plan"

        /**
         * Order is load-bearing: Paddle is checked before the App Store, and a household member
         * before an owner grant.
         */
        fun of(entitlement: Entitlement, tier: Tier): PlanCardFooter? = when {
            // Once purchase UI is allowed, this branch wins even on the top tier. With no next
            // tier the result is null, and no management footer is tried.
            entitlement.purchaseUiAllowed -> tier.nextUpgradeTier?.let { Upgrade(it) }
            // A Paddle plan that also reports App Store shows the Windows footer.
            entitlement.isPaddle -> ManagedOnWindows
            entitlement.isAppStore() -> ManagedByApple
            // Checked before the owner grant.
            entitlement.isHouseholdMember ->
                HouseholdPlan(owner = entitlement.householdOwnerName)
            // Reached only when the user is not a household member, so a member who also holds a
            // grant sees HouseholdPlan.
            entitlement.isOwnerGrant -> Granted
            else -> null
        }
    }
}
