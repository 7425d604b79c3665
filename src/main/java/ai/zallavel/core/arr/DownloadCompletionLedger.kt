package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * The downloads whose files have been placed, kept in [file] across restarts: for each service
 * ("radarr", "sonarr") and download id, when it was placed.
 */
class DownloadCompletionLedger(private val file: File) {

    private val placed: MutableMap<String, Instant> = load()

    /** Records download [downloadId] of [service] as placed at [now]; a null id has nothing to record. */
    fun recordPlacement(service: String, downloadId: String?, now: Instant) {
        if (downloadId.isNullOrEmpty()) return
        synchronized(this) { save("$service:$downloadId", now) }
    }

    private fun save(key: String, now: Instant) {
        placed[key] = now
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(JSONObject(placed.mapValues { it.value.toString() }).toString())
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }.onFailure { AppLogger.warning("[Ledger] Could not save ${file.name}: ${it.message}") }
    }

    private fun load(): MutableMap<String, Instant> {
        val o = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return mutableMapOf()
        return o.keySet().mapNotNull { key -> runCatching { key to Instant.parse(o.getString(key)) }.getOrNull() }.toMap().toMutableMap()
    }
}
