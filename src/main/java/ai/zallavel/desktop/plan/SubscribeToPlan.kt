package ai.zallavel.desktop.plan

import ai.zallavel.desktop.household.HouseholdModel

/** Subscribe to the tier and billing the change moves to, through the model's checkout. */
suspend fun subscribeToPlan(model: HouseholdModel, change: PlanChange.Move): PaddleOutcome {
    // The user id always comes from the model, not the caller.
    return model.checkout.subscribe(tier = change.tier, billing = change.billing, userId = model.userId)
}
