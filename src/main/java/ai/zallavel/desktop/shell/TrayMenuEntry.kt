package ai.zallavel.desktop.shell

/** A row in the click menu: a clickable line, a header, or a divider. */
sealed interface TrayMenuEntry {
    /**
     * A clickable row. [checked] is an optional tick state, and [subtitle] an
     * optional second line beneath the title.
     */
    data class Item(
        val title: String,
        val checked: Boolean? = null,
        val subtitle: String? = null,
        val onClick: () -> Unit,
    ) : TrayMenuEntry

    /** A non-clickable label. */
    data class Header(val title: String) : TrayMenuEntry

    /** A horizontal divider between groups. */
    data object Separator : TrayMenuEntry
}
