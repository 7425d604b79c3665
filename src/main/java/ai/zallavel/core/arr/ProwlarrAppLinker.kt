package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.secure.ApiKeyStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Where the linker reads the connections it links: the ones showing, and whether a demo is. */
interface ProwlarrAppLinkSource {
    fun isDemoMode(): Boolean
    val prowlarrConnection: ProwlarrConnection?
    val radarrConnection: RadarrConnection?
    val sonarrConnection: SonarrConnection?
}

/**
 * Registers one app (Radarr or Sonarr) in the Prowlarr at [prowlarrUrl], so Prowlarr sends it
 * its indexers: adds the application when Prowlarr lacks it, brings its address and key up to
 * date when they changed, and reports an application whose sync is switched off.
 */
class ProwlarrAppLinkClient(
    private val prowlarrUrl: String,
    private val apiKey: String,
    private val http: OkHttpClient = defaultArrHttp,
) {
    /** The app to link: its name in Prowlarr ("Radarr", "Sonarr"), address and API key. */
    data class Target(val name: String, val url: String, val apiKey: String) {
        override fun toString() = "Target(name=$name, url=$url)"
    }

    sealed class Outcome {
        object Linked : Outcome()
        object SyncDisabled : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    suspend fun link(target: Target): Outcome = try {
        val existing = JSONArray(send("GET", "/api/v1/applications")).objects()
            .firstOrNull { it.optString("implementation").equals(target.name, ignoreCase = true) }
        when {
            existing == null -> {
                val schema = JSONArray(send("GET", "/api/v1/applications/schema")).objects()
                    .firstOrNull { it.optString("implementation").equals(target.name, ignoreCase = true) }
                    ?: return Outcome.Failed("Prowlarr cannot link ${target.name}.")
                send("POST", "/api/v1/applications", filled(schema.put("name", target.name).put("syncLevel", "fullSync"), target))
                Outcome.Linked
            }
            existing.optString("syncLevel") == "disabled" -> Outcome.SyncDisabled
            field(existing, "baseUrl") != target.url || field(existing, "apiKey") != target.apiKey -> {
                send("PUT", "/api/v1/applications/${existing.optInt("id")}", filled(existing, target))
                Outcome.Linked
            }
            else -> Outcome.Linked
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Outcome.Failed(e.message ?: e.toString())
    }

    /** [application] with Prowlarr's address, the app's address and the app's key in its fields. */
    private fun filled(application: JSONObject, target: Target): JSONObject {
        val values = mapOf("prowlarrUrl" to prowlarrUrl.trimEnd('/'), "baseUrl" to target.url.trimEnd('/'), "apiKey" to target.apiKey)
        val fields = application.optJSONArray("fields") ?: JSONArray().also { application.put("fields", it) }
        values.forEach { (name, value) ->
            val f = fields.objects().firstOrNull { it.optString("name") == name }
            if (f != null) f.put("value", value) else fields.put(JSONObject().put("name", name).put("value", value))
        }
        return application
    }

    private fun field(application: JSONObject, name: String): String? =
        application.optJSONArray("fields")?.objects()?.firstOrNull { it.optString("name") == name }?.optString("value")?.trimEnd('/')

    private suspend fun send(method: String, path: String, body: JSONObject? = null): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(prowlarrUrl.trimEnd('/') + path).header("X-Api-Key", apiKey)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            MediaServerServiceBase.errorFor(response.code, text)?.let { throw it }
            text
        }
    }
}

/**
 * Keeps the saved Prowlarr linked to the saved Radarr and Sonarr, and says per app ("Radarr",
 * "Sonarr") how that went in [statuses]. [previewSeed], when given, is what a preview shows
 * before any link ran.
 */
class ProwlarrAppLinker(
    private val source: ProwlarrAppLinkSource,
    private val apiKeys: ApiKeyStore,
    private val http: OkHttpClient = defaultArrHttp,
    val previewSeed: Map<String, Status>? = null,
) {
    sealed class Status {
        object Linked : Status()
        object SyncDisabled : Status()
        data class Failed(val message: String) : Status()
    }

    private val _statuses = MutableStateFlow(previewSeed.orEmpty())
    val statuses: StateFlow<Map<String, Status>> = _statuses.asStateFlow()

    /** Links the saved apps to the saved Prowlarr; nothing while a demo shows or no Prowlarr is saved. */
    suspend fun reconcile() {
        if (source.isDemoMode()) return
        applyAll(source.prowlarrConnection ?: return)
    }

    /** Links every saved app that has a key to the Prowlarr of [connection]. */
    suspend fun applyAll(connection: ProwlarrConnection) {
        val prowlarrKey = apiKeys.get(connection.id) ?: return
        val client = ProwlarrAppLinkClient(connection.serverURL, prowlarrKey, http)
        val apps = listOfNotNull(
            source.radarrConnection?.let { Triple("Radarr", it.serverURL, it.id) },
            source.sonarrConnection?.let { Triple("Sonarr", it.serverURL, it.id) },
        )
        for ((name, url, id) in apps) {
            val key = apiKeys.get(id) ?: continue
            val status = when (val outcome = client.link(ProwlarrAppLinkClient.Target(name, url, key))) {
                ProwlarrAppLinkClient.Outcome.Linked -> Status.Linked
                ProwlarrAppLinkClient.Outcome.SyncDisabled -> Status.SyncDisabled
                is ProwlarrAppLinkClient.Outcome.Failed -> Status.Failed(outcome.message)
                    .also { AppLogger.warning("[Prowlarr] Linking $name failed: ${outcome.message}") }
            }
            _statuses.update { it + (name to status) }
        }
    }
}
