package ai.zallavel.core.logging

/** Log levels, lowest first; [tag] marks a line's level in the log. */
enum class LogLevel(val tag: String) {
    DEBUG("[DEBUG]"),
    INFO("[INFO]"),
    WARNING("[WARNING]"),
    ERROR("[ERROR]"),
}
