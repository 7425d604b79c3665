package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun JellyfinLibrarySummary(status: JellyfinLibraryService.Status) {
    val colors = Mac.colors
    status.failure?.let { message ->
        IntegrationContentRow(IntegrationContentRowStyle.Error) {
            failureContent(message, this)
        }
        // A failure replaces the whole summary, so no counts, note or disclosure are drawn while
        // status.failure is set.
        return
    }
    // Until indexedAt is set, the tiles get null values and the note and disclosure stay hidden.
    val read = status.indexedAt != null

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        IntegrationStatTileGrid(
            listOf(
                IntegrationStat(HubGlyphs.film, if (read) formatted(status.movies) else null, "Movies"),
                IntegrationStat(HubGlyphs.tv, if (read) formatted(status.series) else null, "Shows"),
                IntegrationStat(
                    JellyfinGlyphs.playRectangleOnRectangle,
                    if (read) formatted(status.episodes) else null,
                    "Episodes",
                ),
            )
        )

        // Episodes Jellyfin has not numbered yet get a note on what happens once it does.
        if (read && status.unnumbered > 0) {
            // Only a count of exactly 1 takes "waits" and "it"; 2 or more take "wait" and "them".
            val one = status.unnumbered == 1
            JellyfinLabel(
                "${count(status.unnumbered, "episode", "episodes")} ${if (one) "waits" else "wait"} for Jellyfin " +
                    "to number ${if (one) "it" else "them"}; ZallaVel searches those series once it has.",
                glyph = JellyfinGlyphs.clock,
                size = MacType.callout,
                color = colors.secondaryText,
            )
        }
    }

    // Details on how titles were matched go into a disclosure below the counts.
    val lines = buildList {
        // A count of zero adds no line.
        if (status.disagreements > 0) add(
            "${count(status.disagreements, "title follows", "titles follow")} the match ZallaVel " +
                "knows for its file rather than Jellyfin\u2019s."
        )
        if (status.knownOnlyToJellyfin > 0) add(
            "${count(status.knownOnlyToJellyfin, "title is", "titles are")} matched by Jellyfin alone."
        )
        if (status.jellyfinIdKept > 0) add(
            "${count(status.jellyfinIdKept, "title keeps", "titles keep")} Jellyfin\u2019s match, " +
                "because the one ZallaVel knew no longer exists."
        )
    }
    // The disclosure shows only after an index and only when at least one of the three counts is
    // above zero.
    if (read && lines.isNotEmpty()) {
        IntegrationDetailsDisclosure(title = "How titles were matched", details = lines)
    }
}
