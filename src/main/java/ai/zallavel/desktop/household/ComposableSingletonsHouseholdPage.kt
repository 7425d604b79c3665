package ai.zallavel.desktop.household

import ai.zallavel.core.household.TierCapability

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so the object creates one instance per property and every caller
 * reuses it.
 */
object `ComposableSingletons$HouseholdPageKt` {
    internal val `lambda$-1497053084`: @Composable ColumnScope.() -> Unit = { PaneHint("Loading your household.") }

    internal val `lambda$-646197183`: @Composable ColumnScope.() -> Unit =
            { PaneHint("Items imported from Radarr and Sonarr sync through the cloud, so they show up on all your devices. Household members with an accepted invite see them in their requests too.") }

    /**
     * Unlike the two above, this one takes no ColumnScope receiver.
     */
    internal val `lambda$-616467582`: @Composable () -> Unit = { GateValue(capability = TierCapability.MemberAgeRatings) }
}
