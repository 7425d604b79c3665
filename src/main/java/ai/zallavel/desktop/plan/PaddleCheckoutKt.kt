@file:JvmName("PaddleCheckoutKt")

package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier

/** The line the buy screen shows after starting a purchase, or nothing when there is nothing to say. */
fun PaddleOutcome.message(): String? = when (this) {
    // Opened and Changed give null, so the buy screen adds no extra line for them.
    PaddleOutcome.Opened -> null
    is PaddleOutcome.Changed -> null
    is PaddleOutcome.Declined -> reason
    // Fixed text for NotAvailable, while Declined shows its reason with no prefix.
    PaddleOutcome.NotAvailable ->
        "Buying a plan on Windows is not available right now. " +
            "Your plan, and anything you change on another device, shows here."
    is PaddleOutcome.Failed -> "The checkout did not open: $reason"
}

/** The line the manage-subscriptions screen shows after trying to open Paddle's page. */
fun PaddleOutcome.manageMessage(): String? = when (this) {
    PaddleOutcome.Opened -> null
    is PaddleOutcome.Changed -> null
    is PaddleOutcome.Declined -> reason
    // Reuses the buy screen's NotAvailable text, so both screens say the same thing.
    PaddleOutcome.NotAvailable -> message()
    is PaddleOutcome.Failed -> "Your subscriptions did not open: $reason"
}

/** Confirms the plan and billing period someone just moved to, or nothing if the plan did not change. */
fun PaddleOutcome.successMessage(billing: PlanBilling): String? = (this as? PaddleOutcome.Changed)
    ?.let { "You're now on ${it.tier.shortName}, billed ${if (billing == PlanBilling.Annual) "yearly" else "monthly"}." }

/** Whether a plan comes from an Apple receipt rather than from Paddle. */
fun Entitlement.isAppStore(): Boolean = source == "apple_receipt"

/** What the buy screen tells someone while a checkout sits in their browser, naming the plan
    when there is one. */
fun browserWaitMessage(tier: Tier?): String = when (tier) {
    // With no tier, this is the same text as PADDLE_BROWSER_WAIT.
    null -> "Continue in your browser to finish."
    else -> "Finish subscribing to ${tier.shortName} in your browser. " +
        "This page updates once you pay."
}

/** What the buy screen shows while the checkout continues in the browser. */
const val PADDLE_BROWSER_WAIT: String = "Continue in your browser to finish."

/** Whether the purchase continues in the browser and is not over yet. */
val PaddleOutcome.waitsInBrowser: Boolean
    get() = this == PaddleOutcome.Opened
