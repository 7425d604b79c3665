package ai.zallavel.desktop.plan

import ai.zallavel.desktop.household.HouseholdModel

/** Buy a pack of seats through the model's checkout. */
suspend fun buySeatPack(model: HouseholdModel, pack: SeatPack): PaddleOutcome {
    // Seats are bought for the model's user; the pack passes through as given.
    return model.checkout.buySeats(pack, userId = model.userId)
}
