package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier

/**
 * What acting on a plan card leads to, worked out by [decide] from the
 * signed-in tier, its billing source and the period on screen.
 *
 * A Paddle-billed plan changes tier or period through a confirmed [Confirm]
 * move and leaves for Free through the [Portal]; without Paddle billing an
 * upgrade goes through [Checkout].
 */
sealed interface PlanAction {
    /** A no-op: nothing to do for this choice. */
    data object None : PlanAction

    /** Sign in first: signed out and a paid tier chosen. */
    data object SignIn : PlanAction

    /** Open checkout for an upgrade without a Paddle-billed plan. */
    data object Checkout : PlanAction

    /** Open the billing portal: a Paddle-billed plan moving to Free. */
    data object Portal : PlanAction

    /**
     * Change pending the user's confirmation; [move] carries the target, the
     * billing period and the consent sentence to show.
     */
    data class Confirm(val move: PlanChange.Move) : PlanAction

    companion object {
        /**
         * A plan counts as Paddle-billed when [source] is `paddle_webhook` and
         * the current tier is not Free.
         *
         * @param current the signed-in entitlement, or `null` when signed out.
         * @param source the plan's billing source.
         * @param paidBilling how the Paddle-billed plan is billed, if known.
         * @param target the card the user acted on.
         * @param billing the period on screen.
         * @param price that period's price for [target], e.g. `$3`, for the
         *   confirmation copy.
         */
        fun decide(
            current: Tier?,
            source: String?,
            paidBilling: PlanBilling?,
            target: Tier,
            billing: PlanBilling,
            price: String,
        ): PlanAction {
            if (current == null) {
                // Signed out: Free has nothing to do; every paid tier needs an
                // account.
                return if (target == Tier.Free) None else SignIn
            }
            // The source alone is not enough: a Free tier marked `paddle_webhook` is not
            // Paddle-billed here, so its upgrades go to Checkout.
            val paddle = source == PADDLE_SOURCE && current != Tier.Free
            // Branch order matters: the same-tier check runs first, so Free to Free is None, and
            // the Free check runs before `paddle`, so a Paddle-billed plan leaving for Free gets
            // the Portal, never a Confirm.
            return when {
                target == current ->
                    // Same tier: only a Paddle-billed plan with a known, different
                    // period can switch its billing period.
                    if (paddle && paidBilling != null && billing != paidBilling) {
                        // Here `price` is the same tier's price at the new period, not the current
                        // one.
                        Confirm(PlanChange.Move(target, billing, periodCopy(target, billing, price)))
                    } else {
                        // Also reached when `paidBilling` is null, since the current period can't
                        // be compared.
                        None
                    }
                // Without Paddle billing, choosing Free has no action; only the Portal handles a
                // move to Free.
                target == Tier.Free -> if (paddle) Portal else None
                // A Paddle-billed plan moves between tiers after confirmation.
                paddle ->
                    Confirm(
                        PlanChange.Move(
                            tier = target,
                            billing = billing,
                            confirmation = moveCopy(current, target, price),
                        ),
                    )
                else -> if (target.rank > current.rank) Checkout else None
            }
        }

        /** The cross-tier consent line. */
        private fun moveCopy(current: Tier, target: Tier, price: String): String {
            val ask = "Switch to ${target.shortName} for $price?"
            // Only a strictly higher rank gets the charge wording; a lower or equal rank gets the
            // credit wording.
            return if (target.rank > current.rank) {
                "$ask You're charged the difference now."
            } else {
                "$ask Unused time is credited."
            }
        }

        /**
         * The period-switch consent line for keeping [tier] but changing billing;
         * [price] is [tier]'s price at the target [billing].
         */
        private fun periodCopy(tier: Tier, billing: PlanBilling, price: String): String =
            if (billing == PlanBilling.Annual) {
                "Switch ${tier.shortName} to yearly billing for $price? " +
                    "You're charged now, less your unused month."
            } else {
                "Switch ${tier.shortName} to monthly billing for $price? " +
                    "It starts now, and unused time is credited."
            }

        /**
         * Compared exactly and case-sensitively against `source`.
         */
        private const val PADDLE_SOURCE = "paddle_webhook"
    }
}
