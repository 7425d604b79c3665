package ai.zallavel.desktop.integrations

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * One result from the indexer schema endpoint: name, description, protocol/privacy/language,
 * capability flags and category list, plus the raw schema it was parsed from.
 */
class IndexerSchemaItem private constructor(
    /** Same value as [definitionName]. */
    val id: String,
    val name: String,
    val definitionName: String,
    val descriptionText: String,
    /** `"torrent"` or `"usenet"`. */
    val protocolType: String,
    /** `"public"`, `"private"`, or `"semiPrivate"`. */
    val privacy: String,
    val language: String,
    /** Category IDs declared by this definition (flattened across top-level + subs). */
    val categoryIds: Set<Int>,
    /** Human-readable top-level category names, deduplicated in traversal order. */
    val categoryNames: List<String>,
    val supportsRss: Boolean,
    val supportsSearch: Boolean,

    /** The full untyped schema this item was parsed from. */
    val rawSchema: JSONObject,
) {
    /**
     * True when any declared ID, top-level or sub, falls in 2000..2999 inclusive; e.g. {2040}
     * gives true, {1999, 3000} gives false.
     */
    val hasMovies: Boolean get() = categoryIds.any { it in 2000..2999 }
    val hasTV: Boolean get() = categoryIds.any { it in 5000..5999 }

    /**
     * Values outside the three known ones are shown as they came, not hidden.
     */
    val privacyLabel: String
        get() = when (privacy) {
            "public" -> "Public"
            "private" -> "Private"
            "semiPrivate" -> "Semi-Private"
            else -> privacy
        }

    /**
     * Any protocol other than exactly "usenet", including an unknown one, is labelled Torrent.
     */
    val protocolLabel: String
        get() = if (protocolType == "usenet") "Usenet" else "Torrent"

    companion object {
        /** Returns null when the schema blob is malformed (missing name or definitionName). */
        fun from(dict: JSONObject): IndexerSchemaItem? {
            // A present but non-string value, such as JSON null, also yields null.
            val name = dict.opt("name") as? String ?: return null
            val definitionName = dict.opt("definitionName") as? String ?: return null

            val ids = mutableSetOf<Int>()
            val names = mutableListOf<String>()
            // A category array with any non-object entry is skipped as a whole.
            val categories = (dict.opt("capabilities") as? JSONObject)?.optJSONArray("categories")?.let(::dictionaries)
            if (categories != null) {
                for (cat in categories) {
                    // A top-level ID counts even when its subcategory list is skipped; the set
                    // collapses duplicate IDs.
                    asInt(cat.opt("id"))?.let { ids.add(it) }
                    (cat.opt("name") as? String)?.let { if (!names.contains(it)) names.add(it) }
                    // Only top-level names are collected; subcategories contribute IDs alone.
                    val subs = cat.optJSONArray("subCategories")?.let(::dictionaries)
                    if (subs != null) {
                        for (sub in subs) {
                            asInt(sub.opt("id"))?.let { ids.add(it) }
                        }
                    }
                }
            }

            return IndexerSchemaItem(
                id = definitionName,
                name = name,
                definitionName = definitionName,
                descriptionText = dict.opt("description") as? String ?: "",
                protocolType = dict.opt("protocol") as? String ?: "torrent",
                privacy = dict.opt("privacy") as? String ?: "public",
                language = dict.opt("language") as? String ?: "en-US",
                categoryIds = ids,
                categoryNames = names,
                supportsRss = dict.opt("supportsRss") as? Boolean ?: false,
                supportsSearch = dict.opt("supportsSearch") as? Boolean ?: false,
                rawSchema = dict,
            )
        }

        private fun dictionaries(array: JSONArray): List<JSONObject>? {
            val out = ArrayList<JSONObject>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.opt(i) as? JSONObject ?: return null
                out.add(obj)
            }
            return out
        }

        private fun asInt(value: Any?): Int? = when (value) {
            is Int -> value
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else null
            is Number -> {
                val d = value.toDouble()
                // 2030.0 gives 2030; 2030.5, NaN and infinities give null.
                if (d == floor(d) && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else null
            }
            else -> null
        }
    }
}
