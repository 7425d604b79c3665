package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a purchase call: clears the previous result, marks the page as purchasing, then
 * reports the outcome as a success message or as a purchase error.
 */
private fun checkout(
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    source: PurchaseSource,
    billedBy: PlanBilling = billingState.value,
    call: suspend () -> PaddleOutcome,
) {
    // When inert, nothing is changed and no call starts, so no purchasing flag is left set.
    if (inert) return
    purchaseSourceState.value = source
    // Earlier error and success text are cleared before the call, so an old result never shows
    // beside a new purchase.
    purchaseErrorState.value = null
    switchedMessageState.value = null
    isPurchasingState.value = true
    scope.launch {
        val outcome = call()
        // The purchasing flag drops before either result is written, whatever the outcome.
        isPurchasingState.value = false
        // billedBy is read when checkout is called, so the success message names the billing
        // selected at click time, even if billingState changes while the call runs.
        switchedMessageState.value = successMessage(outcome, billedBy)
        // A null message means no error is shown; purchaseErrorState stays null from the reset
        // above.
        val message = message(outcome) ?: return@launch
        val title = if (outcome == PaddleOutcome.NotAvailable) "Purchase Not Available" else "Purchase Failed"
        purchaseErrorState.value = PlanError(title, message)
    }
}

/**
 * Opens this household's Paddle management page through the checkout, for the household's
 * user, and shows the failure message if there is one.
 */
private fun manage(
    inert: Boolean,
    scope: CoroutineScope,
    manageFailedState: MutableState<String?>,
    model: HouseholdModel,
) {
    if (inert) return
    manageFailedState.value = null
    scope.launch {
        val outcome = model.checkout.manage(model.userId)
        manageFailedState.value = manageMessage(outcome)
    }
}

/** Handles a click on the [target] plan according to the action decided for it. */
private fun act(
    tier: Tier,
    entitlement: Entitlement,
    paidBilling: PlanBilling?,
    billingState: MutableState<PlanBilling>,
    browserTierState: MutableState<Tier?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    manageFailedState: MutableState<String?>,
    pendingChangeState: MutableState<PlanChange.Move?>,
    target: Tier,
    price: String,
) {
    when (
        val action = PlanAction.decide(
            currentTier = tier,
            currentSource = entitlement.source,
            currentBilling = paidBilling,
            clicked = target,
            selected = billingState.value,
            price = price,
        )
    ) {
        is PlanAction.Confirm -> pendingChangeState.value = action.move
        PlanAction.Checkout -> {
            // The target tier is recorded before checkout runs, so it is set even when inert.
            browserTierState.value = target
            checkout(
                inert = inert,
                scope = scope,
                billingState = billingState,
                purchaseSourceState = purchaseSourceState,
                purchaseErrorState = purchaseErrorState,
                switchedMessageState = switchedMessageState,
                isPurchasingState = isPurchasingState,
                source = PurchaseSource.Plan,
            ) { model.checkout.subscribe(target, billingState.value, model.userId) }
        }
        PlanAction.Portal -> manage(inert, scope, manageFailedState, model)
        // Sign-in and no-op actions change no state here.
        PlanAction.SignIn -> Unit
        PlanAction.None -> Unit
    }
}
