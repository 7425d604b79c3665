package ai.zallavel.desktop.components

/** A pricing tier; [label] is its display name. */
enum class Tier(val label: String) {
    /**
     * label is the displayed text; renaming a constant leaves what users see unchanged.
     */
    Free("Free"),
    Personal("Personal"),
    Household("Household"),
}
