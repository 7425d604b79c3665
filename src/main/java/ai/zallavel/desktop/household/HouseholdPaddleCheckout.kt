package ai.zallavel.desktop.household

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.plan.PaddleCheckout
import ai.zallavel.desktop.plan.PaddleOutcome
import ai.zallavel.desktop.plan.PlanBilling
import ai.zallavel.desktop.plan.PlanCatalog
import ai.zallavel.desktop.plan.SeatPack

/**
 * Wraps a [PaddleCheckout] so that every outcome is passed through
 * [HouseholdModel.noted] together with the purchase it stands for.
 */
class HouseholdPaddleCheckout(
    private val model: HouseholdModel,
    private val paddle: PaddleCheckout,
) : PaddleCheckout {

    /**
     * The product id noted for a plan is looked up from both tier and billing, not from tier
     * alone.
     */
    override suspend fun subscribe(
        tier: Tier,
        billing: PlanBilling,
        userId: String,
    ): PaddleOutcome = model.noted(
        paddle.subscribe(tier, billing, userId),
        true,
    ) { HouseholdModel.Purchase.Plan(tier, PlanCatalog.productId(tier, billing), it) }

    /**
     * Like subscribe, this passes true to noted; the pack supplies its own product id.
     */
    override suspend fun buySeats(
        pack: SeatPack,
        userId: String,
    ): PaddleOutcome = model.noted(
        paddle.buySeats(pack, userId),
        true,
    ) { HouseholdModel.Purchase.Seats(pack.productId, it) }

    /**
     * Unlike the two purchase calls, manage leaves noted's second argument at its default.
     */
    override suspend fun manage(userId: String): PaddleOutcome = model.noted(
        paddle.manage(userId),
    ) { HouseholdModel.Purchase.Manage(it) }
}
