package ai.zallavel.desktop.plan

/**
 * Plan-panel section marks with their display labels.
 */
internal enum class PlanMark(val label: String) {
    /**
     * Labels are the display strings; renaming a constant does not change them.
     */
    Current("Current Plan"),
    Recommended("Recommended"),
}
