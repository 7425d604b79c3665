package ai.zallavel.desktop.household

import ai.zallavel.core.household.TierCapability

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * These lambdas capture no state, so each property holds a single shared instance that every
 * caller passes unchanged.
 */
object `ComposableSingletons$HouseholdRosterKt` {
    internal val `lambda$-200971322`: @Composable RowScope.() -> Unit = { ValueText("No limit") }

    /**
     * This is the only one here without a RowScope receiver.
     */
    internal val `lambda$159246809`: @Composable () -> Unit = { HouseholdChip(ChipKind.Invited) }

    internal val `lambda$-1807829134`: @Composable RowScope.() -> Unit = { GateValue(capability = TierCapability.MemberAgeRatings) }

    internal val `lambda$495790351`: @Composable RowScope.() -> Unit = { GateValue(capability = TierCapability.RequestLimits) }

    internal val `lambda$375621804`: @Composable RowScope.() -> Unit = { ValueText("Held while the invite is open") }
}
