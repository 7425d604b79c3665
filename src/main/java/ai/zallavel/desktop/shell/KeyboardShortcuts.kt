package ai.zallavel.desktop.shell

/**
 * Registry of available keyboard shortcuts.
 */
object KeyboardShortcuts {
    const val TITLE = "Keyboard Shortcuts"

    /**
     * keys is display text such as "Ctrl+Shift+M"; nothing here parses it or binds it to a
     * handler.
     */
    data class Shortcut(
        val keys: String,
        val action: String,
        val category: String
    )

    /**
     * Entries keep this order, and category is a plain string, so spellings must match exactly to
     * be equal.
     */
    val all = listOf(
        // File Operations
        Shortcut("Ctrl+O", "Import Files", "File Operations"),
        Shortcut("Ctrl+K", "Clear All Files", "File Operations"),
        Shortcut("Ctrl+R", "Rename Files", "File Operations"),
        Shortcut("Ctrl+Z", "Undo Last Rename", "File Operations"),

        // Matching
        Shortcut("Ctrl+Shift+M", "Manual Match", "Matching"),

        // Navigation
        Shortcut("Ctrl+,", "Open Settings", "Navigation"),
        Shortcut("Ctrl+W", "Close Window", "Navigation"),
        Shortcut("Ctrl+Q", "Quit App", "Navigation"),

        // Selection
        Shortcut("Ctrl+A", "Select All", "Selection"),
        Shortcut("Space", "Toggle Selection", "Selection"),
        Shortcut("Delete", "Delete Selected", "Selection")
    )
}
