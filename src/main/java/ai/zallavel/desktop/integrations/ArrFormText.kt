package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SeederPolicy
import ai.zallavel.desktop.storage.DesktopPlatform

/**
 * The user-facing sentences the Radarr / Sonarr / Prowlarr connection forms are made of.
 */
public object ArrFormText {
    /**
     * The key field's prompt.
     */
    fun keyPrompt(stored: ArrStoredKey, service: String): String = when (stored) {
        ArrStoredKey.Reading -> "Reading the saved key…"
        else -> "Your $service API key"
    }

    /** Small print under the key field, saying where that value stands. Null unless a key is
     *  stored. */
    fun keyNote(stored: ArrStoredKey, typed: String): String? = when (stored) {
        is ArrStoredKey.Stored -> if (typed == stored.key) {
            "Your saved key, kept encrypted on this computer. Paste a new one to replace it."
        } else {
            "Not saved yet. Save Connection to use this key."
        }
        ArrStoredKey.NoConnection, ArrStoredKey.Reading, ArrStoredKey.Missing -> null
    }

    /** The card under the service name. */
    fun headerSubtitle(stored: ArrStoredKey, savedURL: String?): String = when {
        // A missing address outranks the key state.
        savedURL.isNullOrEmpty() -> "Not connected yet"
        stored == ArrStoredKey.Missing -> "No API key saved"
        // Drops the scheme whatever its case.
        else -> {
            val withoutScheme = listOf("https://", "http://")
                .fold(savedURL) { url, prefix ->
                    if (url.lowercase().startsWith(prefix)) url.drop(prefix.length) else url
                }
                .trimEnd('/')
            "Connected to $withoutScheme"
        }
    }

    /**
     * Where the key lives, in the service's own window.
     */
    fun keyWhere(service: String): String =
        "In $service, open Settings → General → Security and copy the API key."

    /**
     * The Windows way to read a key out of `config.xml`, trying both the ProgramData and the
     * LOCALAPPDATA location.
     */
    fun powerShellKeyCommand(service: String): String =
        "(Select-Xml -Path " +
            "\"\$env:ProgramData\\$service\\config.xml\"," +
            "\"\$env:LOCALAPPDATA\\$service\\config.xml\"" +
            " -XPath '//ApiKey' -ErrorAction SilentlyContinue).Node.InnerText"

    /**
     * The line above the command that reads the key out of `config.xml` on the machine running
     * the service.
     */
    fun terminalPrompt(service: String): String = if (DesktopPlatform.isWindows) {
        "On the PC that runs $service, paste this into PowerShell. It prints the key."
    } else {
        "On the Mac that runs $service, paste this into Terminal. It prints the key."
    }

    /**
     * The -o option prints "<ApiKey>" followed by the key, and cut -c9- drops those 8 characters.
     * The -h option drops file names, and 2>/dev/null hides the missing path.
     */
    fun terminalCommand(service: String): String = if (DesktopPlatform.isWindows) {
        powerShellKeyCommand(service)
    } else {
        "grep -ho '<ApiKey>[^<]*' " +
            "~/.config/$service/config.xml " +
            "~/Library/Application\\ Support/$service/config.xml 2>/dev/null | cut -c9-"
    }

    /** Small print under the address. */
    fun serverURLNote(service: String): String =
        "Change it if $service runs on another port or machine."

    /**
     * How the discovery fallback is described to the user: named in the service's own terms and
     * worded as permission.
     */
    fun fallbackSummary(service: String, tiers: List<Int>, minimum: Int): String {
        val walk = SeederPolicy.tiers(tiers, minimum)
        val lead = "If $service has grabbed nothing after 5 minutes, ZallaVel picks a release itself"
        // With no tiers at all, the sentence falls back to the minimum.
        if (walk.size <= 1) {
            return "$lead: one at least ${walk.firstOrNull() ?: minimum} people are sharing."
        }
        // If walk is [20, 10, 5] and the minimum is 5, this reads "first one at least 20 people
        // are sharing, then 10, then 5, never below your minimum of 5."
        val rest = walk.drop(1).joinToString(", ") { "then $it" }
        val floor = if (minimum > 0) ", never below your minimum of $minimum" else ""
        return "$lead: first one at least ${walk.first()} people are sharing, $rest$floor."
    }

    /**
     * Why Save Connection is off, when that needs saying — null once the button can work.
     * Naming what is missing names a fix; a disabled button that says nothing does not.
     */
    fun saveHint(apiKey: String, serverURL: String, hasConnection: Boolean): String? = when {
        // Both fields are checked first, so the user gets one hint naming both.
        apiKey.isEmpty() && serverURL.isEmpty() -> "Paste your API key and server URL"
        // With a connection already saved, an empty key field means the stored key must be pasted
        // again before a change can be saved.
        apiKey.isEmpty() -> if (hasConnection) "Paste the API key again to save a change" else "Paste your API key"
        serverURL.isEmpty() -> "Enter the server URL"
        else -> null
    }

    /** Minutes, as a human reads a wait. */
    fun formatMinutes(minutes: Int): String =
        if (minutes < 60) "$minutes min" else "${minutes / 60} hr" +
            (if (minutes % 60 == 0) "" else " ${minutes % 60} min")
}
