package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier

// Billing cadence of a plan.
enum class PlanBilling(
    /** The period's name on its picker segment and buttons: "Switch to Yearly". */
    val label: String,
    /** The period as a noun: "charged every month". */
    val periodName: String,
    /** The period as an adverb: "Renews yearly". */
    val adverb: String,
) {
    Monthly("Monthly", "month", "monthly"),
    Annual("Yearly", "year", "yearly"),
}

/** The billing period of a paid plan, as the server names it; null on Free or when not known. */
val Entitlement.paidBilling: PlanBilling?
    get() = when (billing?.lowercase()) {
        "monthly" -> PlanBilling.Monthly
        "annual" -> PlanBilling.Annual
        else -> null
    }?.takeIf { tier != Tier.Free }
