package ai.zallavel.desktop.stack

/**
 * The arguments that make a service's installer run unattended, and
 * where it puts itself.
 */
data class SilentInstall(
    /** The installer's unattended arguments; empty where none are needed. */
    val args: List<String>,
    /** Where it puts itself, for finding it later. */
    val installFolder: String?,
    /** The uninstaller's file name, if there is one. */
    val uninstaller: String?,
    /** The uninstaller's unattended switches. */
    val uninstallArgs: List<String>,
    /** The `Publisher` registry value naming this program, where known. */
    val publisher: String? = null,
    /** Whether the installed server starts on its own after a silent install. */
    val startsItself: Boolean = false,
) {
    /** [args], each quoted, comma-separated. */
    val argumentList: String get() = args.joinToString(", ") { ElevatedInstaller.quote(it) }

    /** [uninstallArgs], each quoted, comma-separated. */
    val uninstallArgumentList: String get() =
        uninstallArgs.joinToString(", ") { ElevatedInstaller.quote(it) }
}
