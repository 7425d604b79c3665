package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.settings.LegalDocumentPage
import ai.zallavel.desktop.settings.LegalDocumentType
import ai.zallavel.desktop.shell.SettingsPage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.testTag
import kotlinx.coroutines.CoroutineScope

/**
 * Price-button handler of a tier card: runs the plan action for [cardTier] at the shown [price].
 */
private fun tierPriceAction(
    cardTier: Tier,
    tier: Tier,
    entitlement: Entitlement,
    paidBilling: PlanBilling,
    billingState: MutableState<PlanBilling>,
    browserTierState: MutableState<Tier?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<String?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    manageFailedState: MutableState<Boolean>,
    pendingChangeState: MutableState<PlanChange.Move?>,
    price: String,
) {
    // The card's tier and price are passed last, after the shared state.
    managePlanAct(
        tier, entitlement, paidBilling, billingState, browserTierState, model, inert,
        scope, purchaseSourceState, purchaseErrorState, switchedMessageState, isPurchasingState,
        manageFailedState, pendingChangeState, cardTier, price,
    )
}

private fun confirmPlanChange(
    pendingChangeState: MutableState<PlanChange.Move?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<String?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    change: PlanChange.Move,
) {
    // Cleared before checkout starts, so the pending move is dropped whether the purchase
    // succeeds, fails or is skipped.
    pendingChangeState.value = null
    // Checkout uses the billing captured in the move, not the current value of billingState.
    managePlanCheckout(
        inert, scope, billingState, purchaseSourceState, purchaseErrorState,
        switchedMessageState, isPurchasingState, PurchaseSource.Plan, change.billing,
    ) { model.switchPlan(change.selectedTier) }
}

private fun purchaseSeats(
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<String?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    pack: SeatPack,
) {
    // No billing is passed here, unlike plan switches, so seat checkout relies on the default of
    // managePlanCheckout.
    managePlanCheckout(
        inert, scope, billingState, purchaseSourceState, purchaseErrorState,
        switchedMessageState, isPurchasingState, PurchaseSource.Seats,
    ) { model.buySeatPack(pack) }
}

private fun setManageSubscriptionTag(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "planManageSubscriptionPage"
}

/**
 * The billing segments shown in the settings page's trailing slot.
 */
@Composable
private fun RowScope.BillingTrailing(
    currentState: State<PlanBilling>,
    selectState: State<(PlanBilling) -> Unit>,
) {
    BillingSegments(
        billing = currentState.value,
        onSelect = selectState.value,
    )
}

private fun billingTrailingEffect(
    page: SettingsPage,
    currentState: State<PlanBilling>,
    selectState: State<(PlanBilling) -> Unit>,
    disposableScope: DisposableEffectScope,
) = with(disposableScope) {
    // The State holders are passed rather than their values, so the trailing slot reads the
    // current billing and handler on recomposition without being set again.
    page.setTrailing { BillingTrailing(currentState, selectState) }
    // Without this reset the billing segments would stay in the settings page's trailing slot
    // after this page leaves composition.
    onDispose { page.setTrailing(null) }
}

/**
 * A no-op handler for moves.
 */
private fun ignoreMove(it: PlanChange.Move) { }

private fun setConfirmationTag(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "planSwitchConfirmation"
}

private fun markHeading(semantics: SemanticsPropertyReceiver) {
    // Marks this node as a heading for accessibility services.
    semantics.heading()
}

@Composable
private fun openLegalDocument(type: LegalDocumentType) {
    LegalDocumentPage(type)
}
