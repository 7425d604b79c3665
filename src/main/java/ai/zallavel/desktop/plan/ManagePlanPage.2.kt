package ai.zallavel.desktop.plan

import ai.zallavel.core.household.recommendedTier
import ai.zallavel.core.household.soldTiers
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.shell.SettingsPage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

// ── Segmented control (pill) ────────────────────────────────────────────────────

/**
 * The billing pill-selector.
 * Attaches a submenu to [page] when it is non-null; with no page it
 * renders an inline pill picker.
 */
@Composable
private fun BillingPicker(billing: PlanBilling, page: SettingsPage?, onSelect: (PlanBilling) -> Unit) {
    // With no page, nothing is pushed, so no pop is needed.
    if (page == null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            BillingSegments(billing, onSelect)
        }
        return
    }
    // `rememberUpdatedState` keeps both the selected value and the click handler current
    // without restarting the effect, which is keyed on the page only.
    val currentState = rememberUpdatedState(billing)
    val selectState = rememberUpdatedState(onSelect)
    DisposableEffect(page) {
        object : DisposableEffectResult {
            override fun dispose() {
                page.pop()
            }
        }.also {
            // The push runs once per page. Changing page disposes the old effect, which pops that
            // page's submenu before the new page gets its own.
            page.push("地区") {
                // With no handler and interactive off, this row only labels the radios below it
                // and cannot be clicked.
                TriggerOption(
                    "选择",
                    "套餐类型",
                    onSelect = null,
                    interactive = false,
                )
                RadioOption(
                    display = "连续包月",
                    selected = currentState.value == PlanBilling.Monthly,
                    onSelect = { selectState.value(PlanBilling.Monthly) },
                )
                RadioOption(
                    display = "连续包年",
                    selected = currentState.value == PlanBilling.Yearly,
                    onSelect = { selectState.value(PlanBilling.Yearly) },
                )
            }
        }
    }
}

@Composable
private fun BillingSegments(billing: PlanBilling, onSelect: (PlanBilling) -> Unit) {
    // Segments follow the declaration order of PlanBilling entries.
    val segments = PlanBilling.entries.map { it to it.label }
    CapsuleSegmentedPicker(
        segments,
        billing,
        onSelect,
        width = PlanTokens.D200,
    )
}

/**
 * The recommended upgrade target for [current]: the recommended tier if it is sold above
 * [current], otherwise [focus] if it is sold above [current], otherwise the first sold tier
 * above [current], or `null` when nothing sold is above it.
 */
private fun primaryTier(current: Tier, focus: Tier?): Tier? {
    // Free is never offered as a target, even if it ranks above current. Filtering keeps soldTiers
    // order, so "first" means first in that list.
    val sold = soldTiers.filter { it != Tier.Free && it.rank > current.rank }
    return when {
        // The recommended tier wins over focus whenever both qualify.
        sold.contains(recommendedTier) -> recommendedTier
        focus != null && sold.contains(focus) -> focus
        else -> sold.firstOrNull()
    }
}
