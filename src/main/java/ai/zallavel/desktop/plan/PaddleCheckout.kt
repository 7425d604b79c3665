package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier

/**
 * Paying for the plan through Paddle's checkout.
 */
interface PaddleCheckout {
    /** Open checkout for a plan, or move the household onto one. */
    suspend fun subscribe(tier: Tier, billing: PlanBilling, userId: String): PaddleOutcome

    /** Open checkout for a pack of seats. */
    suspend fun buySeats(pack: SeatPack, userId: String): PaddleOutcome

    /** Open the page where a subscription is managed. */
    suspend fun manage(userId: String): PaddleOutcome
}
