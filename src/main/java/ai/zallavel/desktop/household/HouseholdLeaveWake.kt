package ai.zallavel.desktop.household

/**
 * Wakes the [PlanHeartbeat]; used by the leave flow.
 */
internal class HouseholdLeaveWake(private val heartbeat: PlanHeartbeat) : () -> Unit {
    /**
     * Implementing () -> Unit lets this go wherever a plain callback is expected.
     */
    override fun invoke() = heartbeat.wake()
}
