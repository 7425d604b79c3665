package ai.zallavel.desktop.settings

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.Tier

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the current [Tier] of the household and exposes derived gating queries.
 */
class AutomationPlan {
    /**
     * Compose state, so readers of the derived gates recompose when the tier changes.
     */
    var tier: Tier by mutableStateOf(Tier.Free)

    /**
     * Every tier other than Free enables these gates.
     */
    val canUseWatcher: Boolean get() = tier != Tier.Free
    val canDetectAudioLanguage: Boolean get() = tier != Tier.Free

    /** Smallest tier that exposes automation. */
    val lowestTierWithAutomation: Tier get() = Tier.Personal

    /**
     * No-op until wired, so calls made earlier do nothing.
     */
    var openPlans: (Tier) -> Unit = {}

    /** Copies [standing]'s [gatingTier][ai.zallavel.core.household.HouseholdStanding.gatingTier]
     * into [tier]; a `null` standing or a missing gating tier counts as Free.
     * Returns `true` when [tier] changed. */
    fun follow(standing: HouseholdStanding?): Boolean {
        val next = standing?.gatingTier ?: Tier.Free
        // An unchanged tier returns false without writing.
        if (next == tier) return false
        tier = next
        return true
    }
}
