package ai.zallavel.desktop.household

/**
 * Marks the household page as hidden when the effect leaves composition.
 */
internal class HouseholdPageHider(
    private val model: HouseholdModel,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        model.householdPageShown(false)
    }
}
