package ai.zallavel.desktop.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.desktop.AccountState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * The user id and entitlement carried by ONE [AccountState], or null when signed out, without a
 * user id or entitlement, or while the plan is unconfirmed.
 */
private fun readOf(state: AccountState): Pair<String, Entitlement>? {
    val owner = state.session?.userId
    val entitlement = state.entitlement
    // An unconfirmed plan counts as no read, the same as being signed out.
    if (!state.signedIn || owner == null || entitlement == null || state.planUnconfirmed) return null
    return owner to entitlement
}

/**
 * Reports an entitlement change for the same user to the model, comparing consecutive emissions
 * through [previous]. A missing read or a different user reports nothing.
 */
internal class ConversionCollector(
    private val previous: Ref.ObjectRef<Pair<String, Entitlement>?>,
    private val model: HouseholdModel,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        val prev = previous.element
        val current = readOf(value)
        // Overwritten even with null, so any gap breaks the chain: plan A, unconfirmed, plan B
        // reports nothing.
        previous.element = current
        // A different user's first read only becomes the new baseline.
        if (current == null || prev == null || prev.first != current.first) return
        if (prev.second != current.second) model.reportConversion(prev.second, current.second)
    }
}
