package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.household.pushHousehold
import ai.zallavel.desktop.shell.SettingsPaneNavigator

/**
 * Direct navigation driven by an environment variable.
 * `ORGO_PLAN_PREVIEW=household`, `plans`, or `plans:<tier>` pushes that page
 * once; no-op when the variable is unset or blank.
 */
internal object PlanPreview {
    private const val VARIABLE = "ORGO_PLAN_PREVIEW"
    /**
     * Process-wide. It stays false while the variable is unset or blank, so each call rereads it.
     */
    private var applied = false

    fun apply(
        navigator: SettingsPaneNavigator,
        model: HouseholdModel,
    ) {
        if (applied) return
        val mode = System.getenv(VARIABLE)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return
        // Set before navigating, so even an unrecognised value is never acted on again.
        applied = true
        when {
            mode == "household" -> navigator.pushHousehold(model)
            // Also matches any value beginning "plans". Without a colon the suffix is "", no tier
            // matches, and null is passed.
            mode.startsWith("plans") -> pushManagePlan(
                navigator,
                model,
                Tier.entries.firstOrNull {
                    it.name.equals(mode.substringAfter(':', ""), ignoreCase = true)
                },
            )
        }
    }
}
