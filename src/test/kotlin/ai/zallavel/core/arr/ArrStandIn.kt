package ai.zallavel.core.arr

import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One run of the Radarr/Sonarr/Prowlarr stand-in (stubs/arr.py) on a free port, with its own state. */
class ArrStandIn(app: String, val key: String = "test-key") : AutoCloseable {
    private val process = ProcessBuilder("python3", File(System.getProperty("user.dir"), "stubs/arr.py").path, app, "0", key)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url: String = process.inputStream.bufferedReader().readLine() ?: error("the $app stand-in did not start")
    private val http = OkHttpClient()

    /** Adds rows to the stand-in's collections, e.g. `{"movie": [{…}]}`. */
    fun seed(json: String) {
        http.newCall(Request.Builder().url("$url/test/seed").post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { check(it.isSuccessful) }
    }

    /** One collection (or config section) as the stand-in holds it, as JSON text. */
    fun state(name: String): String =
        http.newCall(Request.Builder().url("$url/test/state/$name").build()).execute().use { it.body.string() }

    override fun close() {
        process.destroy()
    }
}

/** An [ApiKeyStore] held in memory. */
fun memoryKeys(): ApiKeyStore = ApiKeyStore(object : SecureStore {
    private val values = mutableMapOf<String, String>()
    override fun get(key: String) = values[key]
    override fun set(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values -= key }
})
