package ai.zallavel.desktop.household

/**
 * Reloads the [HouseholdModel]; used by the removal watch.
 */
class HouseholdRemovalReload(private val model: HouseholdModel) : () -> Unit {
    /**
     * A block body keeps the result Unit, whatever reload itself returns.
     */
    override fun invoke() {
        model.reload()
    }
}
