package ai.zallavel.core.arr

import ai.zallavel.core.secure.ApiKeyStore
import okhttp3.OkHttpClient
import org.json.JSONObject

/** An indexer Prowlarr has set up. */
data class ProwlarrIndexer(val id: Int, val name: String, val definitionName: String?)

/** Prowlarr's REST API (v1), for the calls the app makes. Connections are named by address and id. */
class ProwlarrService(apiKeys: ApiKeyStore, http: OkHttpClient = defaultArrHttp) : MediaServerServiceBase(apiKeys, http) {

    override val appName = "Prowlarr"
    override val apiPath = "/api/v1"

    /** Every indexer definition Prowlarr can add, as its raw JSON. */
    suspend fun fetchIndexerSchemas(serverURL: String, connectionId: String): List<JSONObject> =
        getArray(serverURL, connectionId, "$apiPath/indexer/schema")

    suspend fun fetchIndexers(serverURL: String, connectionId: String): List<ProwlarrIndexer> =
        getArray(serverURL, connectionId, "$apiPath/indexer").map {
            ProwlarrIndexer(it.optInt("id"), it.optString("name"), it.stringOrNull("definitionName"))
        }

    /**
     * Adds an indexer from its [schema], switched on and given Prowlarr's first app profile when it
     * has none. One Prowlarr refuses as a duplicate throws [IntegrationError.ItemAlreadyExists].
     */
    suspend fun addIndexer(schema: JSONObject, serverURL: String, connectionId: String) {
        val body = JSONObject(schema.toString()).put("enable", true)
        if (body.optInt("appProfileId") <= 0) {
            getArray(serverURL, connectionId, "$apiPath/appprofile").firstOrNull()?.let { body.put("appProfileId", it.optInt("id")) }
        }
        try {
            call(serverURL, connectionId, "POST", "$apiPath/indexer", body)
        } catch (e: IntegrationError.Unknown) {
            if (e.message.orEmpty().let { it.contains("already", ignoreCase = true) || it.contains("unique", ignoreCase = true) }) {
                throw IntegrationError.ItemAlreadyExists(e.message.orEmpty())
            }
            throw e
        }
    }
}
