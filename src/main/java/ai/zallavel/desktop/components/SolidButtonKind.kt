package ai.zallavel.desktop.components

/** Visual weight of a [SolidButton]. */
enum class SolidButtonKind {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum until they handle it.
     */
    Default,
    Prominent,
    Destructive,
    DestructiveTinted,
}
