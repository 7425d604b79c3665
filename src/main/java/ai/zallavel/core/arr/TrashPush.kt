/*
 * Keeps TRaSH-based custom formats, quality profiles and size tables as constants, and pushes them
 * to a server through a `MediaServerServiceBase`. `ensureCustomFormats` creates the formats the
 * server lacks, matching them by name. `applyProfile` builds a profile from the server's own
 * quality list and current custom formats, then creates it or overwrites the one with the same
 * name. `applySizes` rewrites the size limits of the quality definitions. Because `applyProfile`
 * scores only the formats already on the server, formats added later get no score in profiles
 * pushed earlier.
 */
package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/**
 * The TRaSH Guides settings this app pushes to Radarr and Sonarr: a few custom formats, the
 * quality profiles the wizard names by file, and quality sizes. Kept here in compact form.
 */
internal object TrashPush {

    /** A quality profile: groups from best to worst (a null group name is a single quality), and its cutoff. */
    class Profile(val name: String, val groups: List<Pair<String?, List<String>>>, val cutoff: String)

    /** A custom format matching release titles by [regex], with its default score. */
    class Format(val name: String, val regex: String, val score: Int)

    /**
     * Format names that double as keys in the score overrides
     * `SonarrService.applyTRaSHQualityProfile` passes (100 for dual audio, -10000 for dubs only).
     */
    const val DUAL_AUDIO = "Dual Audio"
    const val DUBS_ONLY = "Dubs Only"

    /**
     * Scores of -10000 sit far below the `minFormatScore` of 0 that `applyProfile` sets, while
     * repacks get a small bonus.
     */
    private val COMMON_FORMATS = listOf(
        Format("BR-DISK", "\\b(BR[-_. ]?DISK|BDMV|COMPLETE[-_. ]?(UHD[-_. ]?)?BLU[-_. ]?RAY)\\b", -10000),
        Format("LQ", "\\b(YIFY|YTS|RARBG[-_. ]?AUDIO|aXXo|CTRLHD|TIKO)\\b", -10000),
        Format("Upscaled", "\\b(upscaled?|AI[-_. ]?upscale)\\b", -10000),
        Format("Repack/Proper", "\\b(repack|proper|rerip)\\b", 5),
    )
    val RADARR_FORMATS = COMMON_FORMATS + Format("3D", "\\b(3D|SBS|Half[-_. ]?OU|Half[-_. ]?SBS)\\b", -10000)
    /**
     * The audio formats default to 0, so they only matter when an override score is passed.
     */
    val SONARR_FORMATS = COMMON_FORMATS + listOf(
        Format(DUAL_AUDIO, "\\b(dual[-_. ]?audio|multi[-_. ]?audio)\\b", 0),
        Format(DUBS_ONLY, "\\b(dub(bed)?[-_. ]?only|english[-_. ]?dub(bed)?)\\b", 0),
    )

    /**
     * A named group and its qualities; `applyProfile` nests these as one allowed group.
     */
    private val WEB_2160 = "WEB 2160p" to listOf("WEBDL-2160p", "WEBRip-2160p")
    private val WEB_1080 = "WEB 1080p" to listOf("WEBDL-1080p", "WEBRip-1080p")
    private val WEB_720 = "WEB 720p" to listOf("WEBDL-720p", "WEBRip-720p")

    /**
     * Keyed by the file name the wizard uses. Groups are listed best first, and the cutoff names
     * either a single quality or a group.
     */
    val RADARR_PROFILES = mapOf(
        "hd-bluray-web" to Profile("HD Bluray + WEB", listOf(null to listOf("Bluray-1080p"), WEB_1080, null to listOf("Bluray-720p"), WEB_720), "Bluray-1080p"),
        "uhd-bluray-web" to Profile("UHD Bluray + WEB", listOf(null to listOf("Bluray-2160p"), WEB_2160), "Bluray-2160p"),
    )
    val SONARR_PROFILES = mapOf(
        "web-1080p" to Profile("WEB-1080p", listOf(WEB_1080, null to listOf("HDTV-1080p"), WEB_720, null to listOf("HDTV-720p")), "WEB 1080p"),
        "web-2160p" to Profile("WEB-2160p", listOf(WEB_2160, WEB_1080), "WEB 2160p"),
    )

    /** Minimum megabytes per minute by resolution (a Remux by its own key); preferred and maximum sit at the limit. */
    class Sizes(val minimum: Map<String, Double>, val limit: Double)

    /**
     * Minima in megabytes per minute; the second value is both the maximum and, minus one, the
     * preferred size.
     */
    val MOVIE_SIZES = Sizes(mapOf("720p" to 17.1, "1080p" to 33.8, "2160p" to 102.0, "Remux-1080p" to 136.8, "Remux-2160p" to 187.4), 2000.0)
    val SERIES_SIZES = Sizes(mapOf("720p" to 10.0, "1080p" to 15.0, "2160p" to 35.0, "Remux-1080p" to 69.1, "Remux-2160p" to 187.4), 1000.0)
    /**
     * Halves the series minima, for example 1080p 15.0 → 7.5 and Remux-2160p 187.4 → 93.7, and
     * keeps the 1000 limit.
     */
    val ANIME_SIZES = Sizes(SERIES_SIZES.minimum.mapValues { it.value / 2 }, 1000.0)

    /** The (minimum, preferred, maximum) TRaSH size of quality [name]; null for one without a resolution. */
    fun size(name: String, sizes: Sizes): Triple<Double, Double, Double>? {
        // An exact key such as "Remux-1080p" wins first. Otherwise the resolution is taken from
        // the name: "WEBDL-720p" gives "720p", a name ending in "Remux" gives "Remux-<res>", and a
        // name starting with "Remux" that is not an exact key gives null. A name without a
        // resolution, such as "SDTV", also gives null.
        val minimum = sizes.minimum[name]
            ?: Regex("(2160|1080|720)p").find(name)?.value?.takeUnless { name.startsWith("Remux") }?.let { if (name.endsWith("Remux")) "Remux-$it" else it }?.let(sizes.minimum::get)
            ?: return null
        // With the series limit of 1000 this gives (minimum, 999, 1000).
        return Triple(minimum, sizes.limit - 1, sizes.limit)
    }

    /**
     * Formats are matched by name only, so an existing format with a different regex is left
     * unchanged.
     */
    suspend fun ensureCustomFormats(service: MediaServerServiceBase, serverURL: String, id: String, formats: List<Format>) {
        val have = service.getArray(serverURL, id, "/api/v3/customformat").map { it.optString("name") }.toSet()
        for (format in formats.filter { it.name !in have }) {
            // One required, non-negated release-title condition whose "value" field holds the
            // regex.
            val spec = JSONObject().put("name", format.name).put("implementation", "ReleaseTitleSpecification")
                .put("negate", false).put("required", true)
                .put("fields", JSONArray().put(JSONObject().put("name", "value").put("value", format.regex)))
            val body = JSONObject().put("name", format.name).put("includeCustomFormatWhenRenaming", false)
                .put("specifications", JSONArray().put(spec))
            // Sends one POST per missing format; if a call fails partway, the ones already created
            // are skipped on the next run.
            service.call(serverURL, id, "POST", "/api/v3/customformat", body)
        }
    }

    /**
     * Creates the profile, or rewrites the one of that name: every quality the server knows is
     * listed (worst first, as the servers order them), those of [profile] allowed and grouped,
     * and every custom format scored ([scores] over the formats' defaults). Returns its id.
     */
    suspend fun applyProfile(
        service: MediaServerServiceBase,
        serverURL: String,
        id: String,
        profile: Profile,
        upgrades: Boolean,
        scores: Map<String, Int>,
    ): Int {
        // Each definition wraps a quality object, and the server's order is kept.
        val qualities = service.getArray(serverURL, id, "/api/v3/qualitydefinition").map { it.getJSONObject("quality") }
        val byName = qualities.associateBy { it.optString("name") }
        val wanted = profile.groups.flatMap { it.second }.toSet()
        val items = JSONArray()
        // Qualities the profile does not name come first, in server order, and are not allowed.
        qualities.filter { it.optString("name") !in wanted }.forEach { items.put(qualityItem(it, allowed = false)) }
        // Stays 0 when the cutoff names nothing the server has.
        var cutoff = 0
        // Reversed so the worst group is added first, matching the server's worst-first order. For
        // web-1080p the indexes run HDTV-720p 0, WEB 720p 1, HDTV-1080p 2, WEB 1080p 3, so the
        // cutoff becomes group id 1003.
        profile.groups.reversed().forEachIndexed { index, (group, names) ->
            val members = names.mapNotNull(byName::get)
            // Qualities the server lacks are dropped, and a group left with none is skipped
            // entirely.
            if (members.isEmpty()) return@forEachIndexed
            if (group == null) {
                members.forEach { items.put(qualityItem(it, allowed = true)) }
                // A single-quality entry holds one name, so its first name is compared with the
                // cutoff.
                if (names.first() == profile.cutoff) cutoff = members.first().optInt("id")
            } else {
                // Derived from the position in the reversed list, so each group in the profile
                // gets a distinct id.
                val groupId = 1000 + index
                val nested = JSONArray().apply { members.forEach { put(qualityItem(it, allowed = true)) } }
                items.put(JSONObject().put("id", groupId).put("name", group).put("allowed", true).put("items", nested))
                if (group == profile.cutoff) cutoff = groupId
            }
        }
        // Both lists share the common formats with equal scores, so duplicate names do not change
        // the result.
        val defaults = (RADARR_FORMATS + SONARR_FORMATS).associate { it.name to it.score }
        val formatItems = JSONArray()
        service.getArray(serverURL, id, "/api/v3/customformat").forEach {
            val name = it.optString("name")
            // The override score is used first, then this app's default, then 0 for formats it
            // does not know.
            formatItems.put(JSONObject().put("format", it.optInt("id")).put("name", name).put("score", scores[name] ?: defaults[name] ?: 0))
        }
        val body = JSONObject().put("name", profile.name).put("upgradeAllowed", upgrades).put("cutoff", cutoff)
            .put("items", items).put("minFormatScore", 0).put("cutoffFormatScore", 10000).put("formatItems", formatItems)
        // Matched by name; the PUT sends the body with the existing profile's id.
        val existing = service.getArray(serverURL, id, "/api/v3/qualityprofile").firstOrNull { it.optString("name") == profile.name }
        val saved = if (existing == null) service.call(serverURL, id, "POST", "/api/v3/qualityprofile", body)
        else service.call(serverURL, id, "PUT", "/api/v3/qualityprofile/${existing.optInt("id")}", body.put("id", existing.optInt("id")))
        // Returns the id from the server's reply to the POST or PUT.
        return JSONObject(saved).optInt("id")
    }

    suspend fun applySizes(service: MediaServerServiceBase, serverURL: String, id: String, sizes: Sizes) {
        val definitions = service.getArray(serverURL, id, "/api/v3/qualitydefinition")
        // Definitions are edited in place, and those for which `size` returns null are left out.
        val changed = definitions.mapNotNull { definition ->
            val (minimum, preferred, maximum) = size(definition.getJSONObject("quality").optString("name"), sizes) ?: return@mapNotNull null
            definition.put("minSize", minimum).put("preferredSize", preferred).put("maxSize", maximum)
        }
        // Sends every changed definition in one PUT, and skips the call when none matched.
        if (changed.isNotEmpty()) service.call(serverURL, id, "PUT", "/api/v3/qualitydefinition/update", JSONArray(changed))
    }

    /**
     * A single quality always has an empty nested item list.
     */
    private fun qualityItem(quality: JSONObject, allowed: Boolean) =
        JSONObject().put("quality", quality).put("items", JSONArray()).put("allowed", allowed)
}
