package ai.zallavel.desktop.requests

/** A titled group of selectable option rows. */
class OrgoOptionSection(val title: String, val rows: List<Row>) {

    /** One option; [select] is invoked when the row is chosen. */
    class Row(
        val label: String,
        val isSelected: Boolean,
        val isDimmed: Boolean = false,
        val note: String? = null,
        val select: () -> Unit,
    )
}
