package ai.zallavel.desktop.household

import ai.zallavel.core.net.Entitlement
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records each plan read on the model's refresh state and compares it against the previous
 * emission held in [previous] to detect a plan change.
 */
internal class EntitlementCollector(
    private val model: HouseholdModel,
    private val previous: Ref.ObjectRef<Entitlement?>,
) : FlowCollector<Entitlement?> {
    override suspend fun emit(value: Entitlement?) {
        // Ignore a null (no entitlement) emission.
        if (value == null) return
        // The refresh updates run under the refresh state's lock; the browser wait is ended after
        // releasing it.
        synchronized(model.refresh) {
            model.refresh.planRead(now())
            // The first non-null emission only records a read, because nothing precedes it.
            if (previous.element != null && previous.element != value) {
                model.refresh.planChanged()
            }
        }
        // A real plan change also ends the browser wait, outside the synchronized block.
        if (previous.element != null && previous.element != value) model.endBrowserWait()
        // Only non-null values reach here, so plan A, null, plan B still counts as a change.
        previous.element = value
    }
}
