package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.plex.PlexLibrary
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun plexLibraryTiles(libs: List<PlexLibrary>, counts: Map<String, Int>): List<IntegrationStat> {
    val movies = libs.filter { it.type == "movie" }
    // Show libraries whose title mentions "anime" get their own tile.
    val anime = libs.filter { it.type == "show" && it.title.contains("anime", ignoreCase = true) }
    // Complement of the anime filter, so each show library counts in exactly one tile.
    val shows = libs.filter { it.type == "show" && !it.title.contains("anime", ignoreCase = true) }

    fun total(group: List<PlexLibrary>): String {
        val sum = group.sumOf { counts[it.key] ?: 0 }
        // Libraries missing from counts add 0, and a zero total shows "—"; otherwise 12345 renders
        // as "12,345" in the default locale.
        return if (sum > 0) "%,d".format(sum) else "—"
    }

    return buildList {
        add(IntegrationStat(PlexGlyphs.film, total(movies), "Movies"))
        add(IntegrationStat(PlexGlyphs.tv, total(shows), "TV Shows"))
        // Movies and TV Shows tiles always appear, Anime only when it matches a library.
        if (anime.isNotEmpty()) add(IntegrationStat(PlexGlyphs.tv, total(anime), "Anime"))
    }
}

@Composable
fun PlexInactiveCard(media: MediaServices, navigator: SettingsPaneNavigator, jellyfin: JellyfinConfig) {
    IntegrationCard {
        Text(
            "Configure users, libraries and watch together in Settings → Plex.",
            style = SettingsStyles.BodySmall,
        )
    }
}
