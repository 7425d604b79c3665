package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier

/**
 * What a change of plan would do.
 */
sealed interface PlanChange {

    /**
     * A move to [tier] on [billing], with the sentence that asks to confirm it.
     */
    data class Move(
        val tier: Tier,
        val billing: PlanBilling,
        val confirmation: String,
    ) : PlanChange

    companion object {
        /**
         * One label for every Move, where only the confirmation sentence varies.
         */
        const val CONFIRM = "Switch"
    }
}
