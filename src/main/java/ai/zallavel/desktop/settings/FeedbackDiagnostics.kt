package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackDiagnosticsSummary
import ai.zallavel.core.feedback.FeedbackLogRedaction
import ai.zallavel.core.feedback.WindowsVersion
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.lang.management.ManagementFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Desktop diagnostics for feedback: the OS version (via a registry query on Windows), the CPU model,
 * physical RAM, and the redacted log tail.
 */
object FeedbackDiagnostics {
    const val APP_NAME = "ZallaVel Windows"
    private const val REGISTRY_TIMEOUT_SECONDS = 3L

    /** Computed once — stable for a run. */
    private val osVersion: String by lazy {
        val osName = System.getProperty("os.name") ?: ""
        val registry =
            if (osName.startsWith("Windows")) {
                // A failed or timed-out query leaves registry null, and describe then gets an
                // empty map.
                run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion")
                    ?.let(WindowsVersion::parseRegistry)
            } else {
                null
            }
        WindowsVersion.describe(
            osName = osName,
            rawVersion = System.getProperty("os.version") ?: "",
            registry = registry ?: emptyMap(),
        )
    }

    fun osVersionString(): String = osVersion

    /** The CPU brand string, or "unknown". */
    fun chipName(): String {
        // Locale.ROOT keeps the lowercasing independent of the default locale, e.g. Turkish
        // dotless-i rules.
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        val name =
            when {
                os.startsWith("windows") -> {
                    run("reg", "query", CPU_KEY, "/v", "ProcessorNameString")
                        ?.lineSequence()
                        ?.firstOrNull { it.contains("ProcessorNameString") }
                        ?.substringAfter("REG_SZ", "")
                        ?.trim()
                        ?: System.getenv("PROCESSOR_IDENTIFIER")
                }
                os.startsWith("mac") -> run("sysctl", "-n", "machdep.cpu.brand_string")?.trim()
                else -> null
            }
        // An empty result, such as a matched line with no REG_SZ after it, also reports "unknown".
        return name?.takeIf { it.isNotEmpty() } ?: "unknown"
    }

    private const val CPU_KEY = "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0"

    /** The diagnostics queries are best-effort: never throw, never wait more than a few seconds. */
    private fun run(vararg command: String): String? =
        runCatching {
            // Stderr is merged into the single stream that is read back.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            process.outputStream.close()
            var output = ""
            val pump = Thread {
                output = runCatching { process.inputStream.bufferedReader().use { it.readText() } }.getOrDefault("")
            }
            pump.isDaemon = true
            pump.start()
            // The timeout applies to each command; a hung query is killed and yields null, so
            // callers take their fallback.
            if (!process.waitFor(REGISTRY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy()
                return@runCatching null
            }
            pump.join()
            output
        }.getOrNull()

    /** Physical RAM in bytes, or 0 when the platform bean is unavailable. */
    private fun physicalMemory(): Long {
        // On a JVM without the com.sun bean the cast gives null and RAM reports 0.
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        return os?.totalMemorySize ?: 0L
    }

    /** Watched folders plus target folders — the library roots scrubbed from the log. */
    fun libraryRoots(store: SettingsStore): List<String> =
        (store.watcherFolders + listOfNotNull(store.moviesTargetFolder, store.seriesTargetFolder, store.animeTargetFolder))
            .filter { it.isNotEmpty() }

    /**
     * osVersion is cached, but chipName starts a new process on every call, so each summary can
     * wait up to the timeout.
     */
    fun current(
        store: SettingsStore,
        seams: SettingsSeams,
    ): FeedbackDiagnosticsSummary =
        FeedbackDiagnosticsSummary(
            mediaServer = seams.mediaServerName(),
            inboxState = store.hasValidKeys(),
            librarySizeBucket = FeedbackDiagnosticsSummary.librarySizeBucket(seams.libraryItemCount()),
            watcherState = store.isWatcherEnabled,
            renameMode = if (store.autoApplyRenames) "automatic" else "manual",
            integrationStatus = seams.integrationStatus(),
            osVersion = osVersionString(),
            chipName = chipName(),
            ramBucket = FeedbackDiagnosticsSummary.ramBucket(physicalMemory()),
        )

    /** The redacted log tail. Known titles are fetched AFTER the tail itself is read. */
    fun redactedLog(
        store: SettingsStore,
        seams: SettingsSeams,
    ): String =
        FeedbackLogRedaction.redact(
            tail = AppLogger.readLog().split("\n").takeLast(2000),
            homeDir = System.getProperty("user.home") ?: "",
            roots = libraryRoots(store),
            knownTitles = seams.knownTitles(),
        )
}
