package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Tier

/**
 * Screenshot states of the Manage Plan page, picked by the ORGO_PLAN_STATE_PREVIEW environment
 * variable (with ORGO_PLAN_PREVIEW=plans to open the page). Every state stands on the same staged
 * plan, a Paddle-billed monthly Personal plan, and while one is active the page's actions do nothing.
 */
enum class PlanStatePreview {
    /** The yearly period picked against the monthly plan. */
    Period,

    /** A switch to Household waiting for its confirmation. */
    Switch,

    /** The line confirming a finished switch. */
    Switched,

    /** Checkout continuing in the browser. */
    Browser,
    ;

    /** The staged standing the previewed page shows instead of the account's. */
    val standing: HouseholdStanding get() = STAGED

    companion object {
        /** Read once, when the class loads; null when the variable is unset or names no state. */
        val current: PlanStatePreview? =
            System.getenv("ORGO_PLAN_STATE_PREVIEW")
                ?.let { raw -> entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } }

        private val STAGED = HouseholdStanding(
            Entitlement(
                tier = Tier.Personal,
                seats = 0,
                devices = 3,
                source = "paddle_webhook",
                purchaseUiAllowed = true,
                billing = "monthly",
            ),
            HouseholdInfo(
                householdId = null,
                userId = "preview",
                inviteCode = "PREVIEW",
                myName = null,
                members = emptyList(),
                liveInvites = emptyList(),
            ),
        )
    }
}
