package ai.zallavel.desktop.stack

import java.io.File
import java.security.SecureRandom

/**
 * Writes and reads the `config.xml` of Sonarr and Radarr: a seed config with a known api key,
 * bound to loopback, and the api key and port read back from an existing one.
 */
object ArrConfigWriter {

    /**
     * Each byte becomes two hex digits, so 16 bytes give the 32-character key that KEY_SHAPE
     * accepts.
     */
    private const val KEY_BYTES = 16 // 16 bytes → 32 hex characters

    private const val MAX_PORT = 65535

    /** The address written into every seed config. */
    const val LOOPBACK_BIND = "127.0.0.1"

    /** Exactly 32 lowercase hex digits, the shape [newApiKey] produces. */
    private val KEY_SHAPE = Regex("[0-9a-f]{32}")

    /** A fresh key. The random source can be passed in. */
    fun newApiKey(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(KEY_BYTES)
        random.nextBytes(bytes)
        // "%02x" on a Byte prints its unsigned two-digit form, so a negative byte such as -1 gives
        // "ff".
        return buildString(bytes.size * 2) { for (b in bytes) append("%02x".format(b)) }
    }

    /**
     * A complete Sonarr/Radarr `config.xml`, lines joined with CRLF.
     */
    fun configXml(service: StackService, apiKey: String, port: Int): String {
        // Only 32 lowercase hex digits can reach the ApiKey element, so the key can never contain
        // markup.
        require(KEY_SHAPE.matches(apiKey)) { "not an *arr key" }
        require(port in 1..MAX_PORT) { "port out of range" }
        // Sonarr gets "main" and every other service gets "master".
        val branch = if (service == StackService.Sonarr) "main" else "master"
        // The trailing empty entry makes the text end with CRLF.
        return listOf(
            "<Config>",
            "  <BindAddress>$LOOPBACK_BIND</BindAddress>",
            "  <Port>$port</Port>",
            "  <EnableSsl>False</EnableSsl>",
            "  <LaunchBrowser>False</LaunchBrowser>",
            "  <ApiKey>$apiKey</ApiKey>",
            "  <AuthenticationMethod>Forms</AuthenticationMethod>",
            "  <AuthenticationRequired>DisabledForLocalAddresses</AuthenticationRequired>",
            "  <Branch>$branch</Branch>",
            "  <LogLevel>info</LogLevel>",
            "  <UrlBase></UrlBase>",
            "  <InstanceName>${service.displayName}</InstanceName>",
            "</Config>",
            "",
        ).joinToString("\r\n")
    }

    /**
     * The api key and port from a `config.xml`, or null when it has no non-empty api key.
     */
    fun read(xml: String): Pair<String, Int?>? {
        // A missing or empty ApiKey returns null, so the caller cannot mistake a half-written
        // config for a usable one.
        val key = element(xml, "ApiKey")?.takeIf { it.isNotEmpty() } ?: return null
        // A missing or non-numeric Port still returns the key, with a null port.
        return key to element(xml, "Port")?.toIntOrNull()
    }

    /**
     * An unreadable file gives null, the same as a file with no key.
     */
    fun read(file: File): Pair<String, Int?>? = runCatching { file.readText() }.getOrNull()?.let {
        read(it)
    }

    /**
     * This reads the first occurrence of the element only, and returns null if either tag is
     * missing.
     */
    private fun element(xml: String, name: String): String? {
        val open = "<$name>"
        val start = xml.indexOf(open).takeIf { it >= 0 } ?: return null
        val end = xml.indexOf("</$name>", start).takeIf { it >= 0 } ?: return null
        return xml.substring(start + open.length, end).trim()
    }
}
