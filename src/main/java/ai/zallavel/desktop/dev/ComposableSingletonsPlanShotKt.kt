package ai.zallavel.desktop.dev

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.plan.GateViewer
import ai.zallavel.desktop.plan.PlanGate

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Development-only Plan gate snapshot content for the curated-lists capability on the Free tier:
 * once with a viewer present, once with no viewer.
 */
internal object ComposableSingletonsPlanShotKt {
    /**
     * Same capability and Free tier in both, so the two snapshots differ only in the viewer
     * passed.
     */
    val PlanGateWithViewer: @Composable ColumnScope.() -> Unit = {
        PlanGate(
            capability = TierCapability.CuratedLists,
            on = Tier.Free,
            viewer = GateViewer(true, "Robin", false),
        )
    }
    /**
     * Each val holds one lambda instance, reused by every caller.
     */
    val PlanGateWithoutViewer: @Composable ColumnScope.() -> Unit = {
        PlanGate(
            capability = TierCapability.CuratedLists,
            on = Tier.Free,
            viewer = GateViewer(false, null, false),
        )
    }
}
