@file:JvmName("AccountModelKt")

package ai.zallavel.desktop

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.PlanGrace

internal fun afterPlanRead(
    current: AccountState,
    read: EntitlementRead,
    household: Result<HouseholdInfo>?,
    grace: PlanGrace,
): AccountState = when (read) {
    is EntitlementRead.Confirmed -> {
        grace.confirmed(read.serverDateMs)
        // A household read that is missing or failed keeps the household already held. Only a
        // failed read sets the error.
        current.copy(
            entitlement = read.entitlement,
            household = household?.getOrNull() ?: current.household,
            loadError = if (household?.isFailure == true) {
                "ZallaVel couldn't reach its server. Check your connection and try again."
            } else {
                null
            },
            loading = false,
            planUnconfirmed = false,
        )
    }
    is EntitlementRead.SignedOut -> {
        // Sign-out clears the grace along with the plan and the household.
        grace.forget()
        current.copy(
            entitlement = null,
            household = null,
            loadError = "Your session ended. Sign in again.",
            loading = false,
            planUnconfirmed = false,
        )
    }
    is EntitlementRead.Failed -> {
        val held = current.entitlement
        val failed = current.copy(
            loadError = "ZallaVel couldn't reach its server. Check your connection and try again.",
            loading = false,
        )
        // A failed read keeps the held plan while the grace lasts. Once it lapses, the plan drops
        // to free and is flagged. With no plan held, there is nothing to drop.
        when {
            held == null -> failed
            !grace.lapsed(read.serverDateMs) -> failed
            else -> failed.copy(entitlement = held.atFree(), planUnconfirmed = true)
        }
    }
}

// The held plan dropped to the free tier, used once the offline grace has lapsed.
fun Entitlement.atFree(): Entitlement = copy(tier = Tier.Free, seats = 0, devices = 0)
