package ai.zallavel.desktop.update

import ai.zallavel.core.net.orgoSetting
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The published release feed.
 *
 * [parse] returns null rather than a feed whose version, size, checksum or download URL
 * failed validation.
 */
data class UpdateFeed(
    val version: String,
    val size: Long,
    val sha256: String,
    val url: String,
    /** When set, installed builds older than this are required to update. */
    val minimumVersion: String?,
    val notes: List<ReleaseNote>,
) {
    /** Notes describing everything newer than [installed] but already shipping in this update. */
    fun notesSince(installed: String): List<ReleaseNote> =
        notes
            .filter { AppVersion.isNewer(it.version, installed) && !AppVersion.isNewer(it.version, version) }
            .sortedWith { a, b -> AppVersion.compare(b.version, a.version) }

    /** True when [installed] is below the floor and the user must install [version] to continue. */
    fun isRequiredFor(installed: String): Boolean =
        minimumVersion?.let { AppVersion.isNewer(it, installed) } ?: false

    companion object {
        const val FEED_URL = "https://downloads.example/download/windows/latest.json"

        /** Run setting (environment variable or system property) that points the updater at another feed. */
        const val FEED_URL_SETTING = "ORGO_UPDATE_FEED_URL"

        /** The feed the updater reads: [FEED_URL] unless [FEED_URL_SETTING] names another. */
        val feedUrl: String get() = orgoSetting(FEED_URL_SETTING) ?: FEED_URL

        /** The feed's own site (scheme and host), which serves the downloads it lists. */
        private val SITE: String get() = URI(feedUrl).let { "${it.scheme}://${it.rawAuthority}" }
        private val SHA = Regex("[0-9a-f]{64}")

        /**
         * Reads a feed document. The size is taken from `size_bytes`, falling back to `size`.
         * Returns null when the document is malformed or any field fails validation.
         */
        fun parse(text: String): UpdateFeed? {
            return runCatching {
                val json = JSONObject(text)
                val version = json.getString("version")
                // When neither key is present, getLong throws and runCatching turns that into
                // null.
                val size = if (json.has("size_bytes")) json.getLong("size_bytes") else json.getLong("size")
                // Lowercased first because SHA only matches lowercase hex, so uppercase digests
                // are still accepted.
                val sha = json.getString("sha256").lowercase()
                // This return leaves parse itself, since runCatching is inlined, so a rejected URL
                // yields null without building a feed.
                val url = resolve(json.getString("url")) ?: return null

                if (!AppVersion.isValid(version) || size <= 0 || !SHA.matches(sha)) return null

                UpdateFeed(
                    version = version,
                    size = size,
                    sha256 = sha,
                    url = url,
                    minimumVersion = json.optString("minimum_version").takeIf(AppVersion::isValid),
                    notes = parseNotes(json.optJSONArray("notes")),
                )
            }.getOrNull()
        }

        fun parseNotes(array: JSONArray?): List<ReleaseNote> {
            if (array == null) return emptyList()
            return (0 until array.length()).mapNotNull { i ->
                val entry = array.optJSONObject(i) ?: return@mapNotNull null
                // Notes without a valid version are dropped, since notesSince compares and sorts
                // by version.
                val version = entry.optString("version").takeIf(AppVersion::isValid)
                    ?: return@mapNotNull null
                ReleaseNote(
                    version = version,
                    date = entry.optString("date"),
                    new = entry.lines("new"),
                    improved = entry.lines("improved"),
                    fixed = entry.lines("fixed"),
                )
            }
        }

        /** The notes bundled as a resource with the installed build; empty if unreadable. */
        fun bundledNotes(): List<ReleaseNote> = runCatching {
            val text = UpdateFeed::class.java.getResourceAsStream("/release-notes.json")
                ?.use { it.readBytes().decodeToString() }
                ?: return emptyList()
            parseNotes(JSONObject(text).getJSONArray("releases"))
        }.getOrDefault(emptyList())

        private fun JSONObject.lines(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            // Blank or whitespace-only entries are skipped.
            return (0 until array.length()).mapNotNull { i ->
                array.optString(i).trim().takeIf { it.isNotEmpty() }
            }
        }

        /**
         * Only root-relative paths and absolute URLs on [SITE] are accepted as download
         * sources; anything else yields null.
         */
        private fun resolve(url: String): String? = when {
            url.startsWith("/") && !url.startsWith("//") -> SITE + url
            // The trailing slash in the prefix keeps hosts that merely begin with SITE's text from
            // matching.
            url.startsWith("$SITE/") -> url
            else -> null
        }
    }
}
