package ai.zallavel.desktop.stack

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reversible steps recorded on disk, as a JSON array, so they can be undone
 * later.
 */
class StackJournal(private val file: File) {

    sealed class Entry {
        /**
         * A reversible server-side setting. [undo] describes how to remove it;
         * [id] identifies what was changed.
         */
        data class Elevated(val service: StackService, val id: String, val undo: String) : Entry()

        /** A saved connection for [service], identified by [connectionId]. */
        data class Connection(val service: StackService, val connectionId: String) : Entry()
    }

    /** Everything recorded so far. Empty (not an error) when the file is absent or unreadable. */
    fun getEntries(): List<Entry> = runCatching { parse(file.readText()) }.getOrElse { emptyList() }

    /** True when nothing has been recorded — nothing to undo. */
    fun isEmpty(): Boolean = getEntries().isEmpty()

    /** Appends one entry and persists the whole list right away. */
    fun add(entry: Entry) {
        val current = if (file.exists()) parse(file.readText()) else emptyList()
        write(current + entry)
    }

    /** Forgets everything. */
    fun clear() {
        // With the file gone, getEntries reads as empty and isEmpty is true.
        file.delete()
    }

    /**
     * Write-then-rename, so a crash mid-write can't leave a half-written
     * journal in place of the previous one.
     */
    private fun write(list: List<Entry>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(render(list))
        // renameTo may refuse to replace an existing file, so the old journal is deleted and the
        // rename retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        fun render(list: List<Entry>): String {
            val array = JSONArray()
            for (entry in list) {
                val obj = when (entry) {
                    is Entry.Elevated -> JSONObject()
                        .put("kind", "elevated")
                        .put("service", entry.service.name)
                        .put("id", entry.id)
                        .put("undo", entry.undo)
                    is Entry.Connection -> JSONObject()
                        .put("kind", "connection")
                        .put("service", entry.service.name)
                        .put("connectionId", entry.connectionId)
                }
                array.put(obj)
            }
            return array.toString(2)
        }

        fun parse(text: String): List<Entry> {
            val array = JSONArray(text)
            return (0 until array.length()).mapNotNull { i ->
                val obj = array.getJSONObject(i)
                // An unrecognised service name drops only that entry instead of failing the whole
                // parse.
                val service = runCatching { StackService.valueOf(obj.getString("service")) }.getOrNull() ?: return@mapNotNull null
                // optString yields an empty string for a missing kind, so such entries are
                // skipped. A missing id, undo or connectionId throws instead, and getEntries then
                // reports the whole journal as empty.
                when (obj.optString("kind")) {
                    "elevated" -> Entry.Elevated(service, obj.getString("id"), obj.getString("undo"))
                    "connection" -> Entry.Connection(service, obj.getString("connectionId"))
                    else -> null
                }
            }
        }
    }
}
