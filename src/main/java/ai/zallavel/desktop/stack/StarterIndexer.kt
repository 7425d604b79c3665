package ai.zallavel.desktop.stack

import org.json.JSONObject
import java.util.Locale

/**
 * One curated tracker for the starter set. [definitionFile] is the filename of the tracker's definition,
 * or null when the entry names none. [needsSolver] flags trackers that need a challenge solver to resolve.
 */
data class StarterIndexer(
    val id: String,
    val displayName: String,
    val implementation: String,
    val definitionFile: String?,
    val language: String,
    val baseUrl: String,
    val needsSolver: Boolean = false,
) {
    /**
     * The locale is read once on first access; later locale changes are not picked up.
     */
    companion object {
        /** The starter set for the language this PC is configured for. */
        val forThisPc: List<StarterIndexer> by lazy {
            // Non-English starters are filtered by the language this PC is configured for.
            val pcLanguage = Locale.getDefault().language
            load(pcLanguage)
        }

        // Reads the bundled list, and keeps entries in this PC's language plus English.
        internal fun load(pcLanguage: String): List<StarterIndexer> {
            // A missing bundled resource yields an empty starter set rather than an error.
            val stream = StarterIndexer::class.java.getResourceAsStream("/stack/starter-indexers.json")
                ?: return emptyList()
            // The whole file is read as UTF-8; a missing "indexers" array or malformed JSON
            // throws.
            val array = JSONObject(stream.use { it.readBytes().decodeToString() }).getJSONArray("indexers")

            // Only the part before '-' is compared, so "pt-BR" matches a PC language of "pt".
            // English entries are always kept.
            return (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                StarterIndexer(
                    id = o.getString("id"),
                    displayName = o.getString("name"),
                    implementation = o.getString("implementation"),
                    // Empty or explicit-null entry means no definition file.
                    definitionFile = o.optString("definitionFile").let { f -> f.ifEmpty { "null" }.takeIf { it != "null" } },
                    language = o.getString("language"),
                    baseUrl = o.getString("baseUrl"),
                    needsSolver = o.optBoolean("needsSolver"),
                )
            }.filter { it.language.substringBefore('-') == "en" || it.language.substringBefore('-') == pcLanguage }
        }
    }
}
