package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import org.json.JSONObject

/**
 * One JSON call for the record clients: the answer's body on success (an empty object when it has
 * none), else the refusal thrown as [ai.zallavel.core.net.OrgoApiException].
 */
internal suspend fun ServerTransport.json(method: String, path: String, label: String, body: JSONObject? = null): JSONObject {
    val response = perform(method, path, body?.toString(), label)
    if (!response.isSuccess) throw response.failure()
    return response.body ?: JSONObject()
}

/** Comma-joined user ids for a `user_ids` query parameter. */
internal fun Collection<String>.joined(): String = joinToString(",")
