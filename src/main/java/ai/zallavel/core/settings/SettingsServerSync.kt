package ai.zallavel.core.settings

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the synced settings ([SettingsStore.syncedKeys]) of this PC and the user's settings row on
 * the server in step, key by key: each key's newer change stamp wins.
 *
 * A local change is pushed shortly after it is made. A pull takes every key whose server stamp is
 * newer than this PC's change of it, then pushes the keys changed here since their last
 * successful push, so a push the server refused is sent again. [store] remembers, per key, the
 * stamp at which this PC and the server last agreed.
 *
 * @param loadSettings reads the row (`settings`, `stamps`, `last_modified`) of a user id.
 * @param saveSettings writes (user id, values, per-key stamps, time of the write in epoch seconds).
 */
class SettingsServerSync(
    private val settings: SettingsStore,
    private val store: KeyValueStore,
    private val currentUserId: () -> String?,
    private val loadSettings: suspend (String) -> JSONObject,
    private val saveSettings: suspend (String, JSONObject, JSONObject, Double) -> JSONObject,
    private val scope: CoroutineScope,
) {
    private val lock = Mutex()
    private val onChange: (String) -> Unit = { key -> if (key in settings.syncedKeys) schedulePush() }
    @Volatile private var started = false
    @Volatile private var pushJob: Job? = null
    @Volatile private var lastPullMs = 0L

    /** Pulls now and pushes local changes from here on. */
    fun start() {
        if (started) return
        started = true
        settings.addChangeListener(onChange)
        scope.launch { pullQuietly() }
    }

    /** Stops pushing; a push waiting to go is dropped (its keys stay pending for the next pull). */
    fun stop() {
        started = false
        settings.removeChangeListener(onChange)
        pushJob?.cancel()
        pushJob = null
    }

    /** The window came to the front: pulls, at most once every [FORWARD_PULL_INTERVAL_MS]. */
    fun windowCameForward() {
        if (!started || System.currentTimeMillis() - lastPullMs < FORWARD_PULL_INTERVAL_MS) return
        scope.launch { pullQuietly() }
    }

    /** Takes the server's newer keys, then pushes this PC's pending ones. Throws when the read fails. */
    suspend fun pull() {
        val userId = currentUserId() ?: return
        lock.withLock {
            lastPullMs = System.currentTimeMillis()
            val row = loadSettings(userId)
            val values = row.optJSONObject("settings") ?: row.optString("settings").takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
            val stamps = row.optJSONObject("stamps") ?: JSONObject()
            val rowStamp = row.optDouble("last_modified", 0.0)
            val agreed = agreedStamps()
            for (key in settings.syncedKeys) {
                if (!values.has(key) && !stamps.has(key)) continue
                val serverStamp = stamps.optDouble(key).takeUnless { it.isNaN() } ?: rowStamp
                val localStamp = settings.changeStamp(key)
                if (localStamp == null || serverStamp > localStamp) {
                    settings.applySynced(key, text(values.opt(key)), serverStamp)
                    agreed.put(key, serverStamp)
                } else if (serverStamp == localStamp) {
                    agreed.put(key, serverStamp)
                }
            }
            saveAgreed(agreed)
            pushPending(userId)
        }
    }

    private suspend fun pullQuietly() {
        try {
            pull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[SettingsSync] Pull failed: ${e.message}")
        }
    }

    private fun schedulePush() {
        if (!started) return
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DELAY_MS)
            val userId = currentUserId() ?: return@launch
            try {
                lock.withLock { pushPending(userId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("[SettingsSync] Push failed, kept for the next pull: ${e.message}")
            }
        }
    }

    /** Sends every synced key changed here after the stamp it last agreed on; none, no call. */
    private suspend fun pushPending(userId: String) {
        val agreed = agreedStamps()
        val values = JSONObject()
        val stamps = JSONObject()
        for (key in settings.syncedKeys) {
            val localStamp = settings.changeStamp(key) ?: continue
            val agreedStamp = agreed.optDouble(key).takeUnless { it.isNaN() }
            if (agreedStamp != null && localStamp <= agreedStamp) continue
            values.put(key, settings.getString(key)?.let(::wire) ?: JSONObject.NULL)
            stamps.put(key, localStamp)
        }
        if (stamps.length() == 0) return
        saveSettings(userId, values, stamps, System.currentTimeMillis() / 1000.0)
        // A key changed again while the push was out keeps its newer stamp, so it stays pending.
        val now = agreedStamps()
        for (key in stamps.keySet()) now.put(key, stamps.getDouble(key))
        saveAgreed(now)
    }

    private fun agreedStamps(): JSONObject =
        store.getString(KEY_AGREED, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun saveAgreed(stamps: JSONObject) {
        store.edit().putString(KEY_AGREED, stamps.toString()).commit()
    }

    private companion object {
        const val KEY_AGREED = "settingsSync.agreedStamps"
        /** Changes made within this wait go out in one push. */
        const val PUSH_DELAY_MS = 1_500L
        const val FORWARD_PULL_INTERVAL_MS = 60_000L

        /** A stored value as the row holds it: booleans, whole numbers and JSON lists/objects typed, the rest as text. */
        fun wire(text: String): Any = when {
            text == "true" || text == "false" -> text.toBoolean()
            text.toLongOrNull()?.toString() == text -> text.toLong()
            text.startsWith("[") -> runCatching { JSONArray(text) }.getOrDefault(text)
            text.startsWith("{") -> runCatching { JSONObject(text) }.getOrDefault(text)
            else -> text
        }

        /** A row value as the store keeps it; null for a missing or removed key. */
        fun text(value: Any?): String? = when (value) {
            null, JSONObject.NULL -> null
            is String -> value
            else -> value.toString()
        }
    }
}
