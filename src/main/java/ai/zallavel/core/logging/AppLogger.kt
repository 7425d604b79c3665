package ai.zallavel.core.logging

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The app log: each line goes to [LogStore] and, once [configure]d, to
 * `zallavel.log` in the data directory. Before that, lines also go to
 * standard error.
 */
object AppLogger {

    private const val FILE_NAME = "zallavel.log"

    /** A log file larger than this at launch is moved to `zallavel.log.1`. */
    private const val MAX_FILE_BYTES = 5L * 1024 * 1024

    private const val TAIL_LINES = 1000

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    @Volatile private var file: File? = null
    @Volatile private var level = LogLevel.INFO

    /**
     * Logs to `zallavel.log` in [directory] from now on, dropping lines below
     * [level]. The console starts with the file's last lines.
     */
    fun configure(directory: File, level: LogLevel) = synchronized(this) {
        this.level = level
        directory.mkdirs()
        val log = File(directory, FILE_NAME)
        if (log.length() > MAX_FILE_BYTES) log.renameTo(File(directory, "$FILE_NAME.1"))
        if (log.exists()) log.readLines().takeLast(TAIL_LINES).forEach(LogStore::append)
        file = log
    }

    fun debug(message: String) = log(LogLevel.DEBUG, message)

    fun info(message: String) = log(LogLevel.INFO, message)

    fun warning(message: String) = log(LogLevel.WARNING, message)

    fun error(message: String) = log(LogLevel.ERROR, message)

    /** The whole log file, or the held lines when there is no file. */
    fun readLog(): String = synchronized(this) {
        file?.takeIf { it.exists() }?.readText() ?: LogStore.export()
    }

    /** Empties the log file and the console. */
    fun clearLog() = synchronized(this) {
        file?.writeText("")
        LogStore.clear()
    }

    private fun log(at: LogLevel, message: String) {
        if (at < level) return
        val line = "${LocalDateTime.now().format(stamp)} ${at.tag} $message"
        synchronized(this) {
            val log = file
            if (log == null) System.err.println(line) else runCatching { log.appendText(line + "\n") }
            LogStore.append(line)
        }
    }
}
