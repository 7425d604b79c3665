package ai.zallavel.core.settings

/** What happens when a renamed file meets an existing file of the same name. Stored by [name]. */
enum class DuplicateFileHandlingPolicy {
    /** Keep the better file: higher resolution, or the larger one at the same quality. */
    REPLACE_IF_LARGER,

    /** Keep both; the new file gets a number appended. */
    KEEP_BOTH,

    /** Always overwrite the existing file. */
    ALWAYS_REPLACE;

    companion object {
        /** The policy of a fresh install, and of a stored value that names no policy. */
        val default = REPLACE_IF_LARGER

        /** The policy stored as [value] by its name; [default] when null or unknown. */
        fun parse(value: String?): DuplicateFileHandlingPolicy =
            entries.firstOrNull { it.name == value } ?: default
    }
}
