package ai.zallavel.core.arr

import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// JSON readers shared by the connections and the service clients.

/** A new connection id: an upper-case UUID, the form the key store and the settings share. */
internal fun newConnectionId(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray.ints(): List<Int> = (0 until length()).mapNotNull { (opt(it) as? Number)?.toInt() }

internal fun JSONObject.intOrNull(key: String): Int? = (opt(key) as? Number)?.toInt()

internal fun JSONObject.stringOrNull(key: String): String? = (opt(key) as? String)?.takeIf { it.isNotEmpty() }

internal fun JSONObject.boolOrNull(key: String): Boolean? = opt(key) as? Boolean

internal fun JSONObject.instantOrNull(key: String): Instant? =
    stringOrNull(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

internal fun JSONObject.intList(key: String): List<Int>? = optJSONArray(key)?.ints()

/** Parses [text] as an object, or null when it is null or not a JSON object. */
internal fun jsonObjectOrNull(text: String?): JSONObject? =
    text?.let { runCatching { JSONObject(it) }.getOrNull() }
