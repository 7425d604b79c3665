package ai.zallavel.desktop.settings

/** Log-viewer severity filter. Each level carries its literal `[ERROR]` / `[WARNING]` /
 *  `[INFO]` / `[DEBUG]` tag; [All] has none. */
internal enum class LogFilter(val label: String, val tag: String?) {
    /**
     * All has a null tag, so callers must handle null.
     */
    All("All", null),
    /**
     * The label is the bare level name, and the tag adds brackets.
     */
    Error("ERROR", "[ERROR]"),
    Warning("WARNING", "[WARNING]"),
    Info("INFO", "[INFO]"),
    Debug("DEBUG", "[DEBUG]"),
}
