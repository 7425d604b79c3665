package ai.zallavel.desktop.household

/** Status chip shown next to a household member, with its display title. */
enum class ChipKind(val title: String) {
    /**
     * Titles are display text; only SameAccount differs from its constant name.
     */
    Owner("Owner"),
    You("You"),
    SameAccount("Same Account"),
    Invited("Invited"),
    ;
}
