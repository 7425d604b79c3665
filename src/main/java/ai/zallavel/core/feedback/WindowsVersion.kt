package ai.zallavel.core.feedback

/** The Windows version as people know it ("Windows 11 Pro 23H2"), read from the registry. */
object WindowsVersion {
    private val line = Regex("^\\s+(\\S+)\\s+(REG_\\w+)\\s+(.*)$")

    /** The values of `reg query` output, by name; REG_DWORD values as decimal text. */
    fun parseRegistry(regOutput: String): Map<String, String> =
        regOutput.lineSequence().mapNotNull { line.find(it) }.associate { match ->
            val (name, type, raw) = match.destructured
            val value = if (type == "REG_DWORD") raw.trim().removePrefix("0x").toLongOrNull(16)?.toString() ?: raw.trim() else raw.trim()
            name to value
        }

    /**
     * "Windows 11 Pro 23H2 (build 22631.3007)" from the registry; without it, [osName] and
     * [rawVersion]. Builds from 22000 are Windows 11, though the registry still says 10.
     */
    fun describe(osName: String, rawVersion: String, registry: Map<String, String>): String {
        val product = registry["ProductName"] ?: return "$osName $rawVersion".trim()
        val build = registry["CurrentBuildNumber"] ?: registry["CurrentBuild"]
        val name = if ((build?.toIntOrNull() ?: 0) >= WINDOWS_11_BUILD) product.replace("Windows 10", "Windows 11") else product
        val release = registry["DisplayVersion"] ?: registry["ReleaseId"]
        val fullBuild = build?.let { b -> registry["UBR"]?.let { "$b.$it" } ?: b }
        return listOfNotNull(name, release).joinToString(" ") + (fullBuild?.let { " (build $it)" } ?: "")
    }

    private const val WINDOWS_11_BUILD = 22000
}
