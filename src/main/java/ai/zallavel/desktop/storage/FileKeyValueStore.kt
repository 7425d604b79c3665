package ai.zallavel.desktop.storage

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * A [KeyValueStore] kept in a small JSON file.
 *
 * Strings are stored as JSON strings, longs as JSON numbers and string sets
 * as JSON arrays.
 */
internal class FileKeyValueStore(private val file: File) : KeyValueStore {

    private val lock = Any()
    /**
     * Read once at construction, so later changes to the file by others are not seen. The map is
     * replaced whole on commit and never changed in place.
     */
    private var values: Map<String, Any> = load()

    override fun getString(key: String, defaultValue: String?): String? = synchronized(lock) {
        (values[key] as? String) ?: defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long = synchronized(lock) {
        (values[key] as? Long) ?: defaultValue
    }

    /**
     * A copy is returned, so callers cannot change the stored set.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? = synchronized(lock) {
        (values[key] as? Set<String>)?.toSet() ?: defaultValue
    }

    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        // Edits are kept as steps and run in call order at commit, so clear() followed by a put
        // keeps the put.
        private val changes = mutableListOf<(MutableMap<String, Any>) -> Unit>()
        override fun putString(key: String, value: String?) = apply {
            changes += { if (value == null) it.remove(key) else it[key] = value }
        }
        override fun putLong(key: String, value: Long) = apply { changes += { it[key] = value } }
        override fun putStringSet(key: String, value: Set<String>?) = apply {
            changes += { if (value == null) it.remove(key) else it[key] = value.toSet() }
        }
        override fun remove(key: String) = apply { changes += { it.remove(key) } }
        override fun clear() = apply { changes += { it.clear() } }
        // Steps run on a copy. The values map is swapped only after the write succeeds, so a
        // failed write keeps memory matching the old file and returns false.
        override fun commit(): Boolean = synchronized(lock) {
            val next = values.toMutableMap().also { map -> changes.forEach { it(map) } }
            runCatching { write(next) }
                .onSuccess { values = next }
                .isSuccess
        }
    }

    private fun load(): Map<String, Any> {
        if (!file.exists()) return mutableMapOf()
        return runCatching { JSONObject(file.readText()) }.fold(
            onSuccess = { json ->
                json.keySet().associateWith { key ->
                    val value = json.get(key)
                    // Every number is read back as a Long, so a stored 2.7 becomes 2. Any other
                    // non-array value becomes its string form.
                    when (value) {
                        is JSONArray -> (0 until value.length()).map { value.getString(it) }.toSet()
                        is Number -> value.toLong()
                        else -> value.toString()
                    }
                }
            },
            onFailure = { error ->
                // An unreadable file is set aside and the store starts empty.
                val kept = File(file.parentFile, file.name + ".corrupt")
                val preserved = runCatching {
                    // Replaces any earlier .corrupt file, so only the latest unreadable copy is
                    // kept.
                    Files.move(
                        file.toPath(),
                        kept.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }.isSuccess

                AppLogger.error(
                    "[Store] ${file.name} could not be read (${error.message}); " +
                        (if (preserved) "kept as ${kept.name}" else "it could not be set aside") +
                        ", starting empty",
                )
                mutableMapOf<String, Any>()
            },
        )
    }

    private fun write(next: Map<String, Any>) {
        val json = JSONObject()
        for ((key, value) in next) {
            json.put(key, if (value is Set<*>) JSONArray(value.toList()) else value)
        }

        // Write through a sibling and rename, so a crash mid-write cannot
        // leave the store half-written: the file is the old state or the new
        // one, and never neither.
        //
        // The temp file is truncated so that leftovers from an earlier,
        // longer write cannot trail the new content.
        FileChannel.open(
            File(file.parentFile, file.name + ".tmp").also { it.parentFile.mkdirs() }.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(json.toString().toByteArray(Charsets.UTF_8))
            // A single write may take only part of the buffer.
            while (buffer.hasRemaining()) channel.write(buffer)
            channel.force(true) // content on disk before the rename publishes it
        }

        // Where the filesystem cannot move atomically this throws rather than falling back, and
        // commit returns false.
        Files.move(
            File(file.parentFile, file.name + ".tmp").toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
