package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.isAboveMinimum
import ai.zallavel.core.pipeline.isComplete
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.CollectionPart
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.TMDBTVDetails
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.detail.components.WatchProgressBar
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/** Season list and card, collection strip and part card. Shorthands for the shared detail tokens. */
private val colors = DetailTokens.Colors
private val type = DetailTokens.Type
private val layout = DetailTokens.Layout

/**
 * 60 s × 1000 ms.
 */
private const val MS_PER_MINUTE = 60_000

// DetailSeasonsSection

@Composable
fun DetailSeasonsSection(
    seasons: List<TMDBTVDetails.Season>,
    modifier: Modifier = Modifier,
    seasonAction: @Composable (TMDBTVDetails.Season) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(layout.contentSpacing), horizontalAlignment = Alignment.Start) {
        DetailSectionHeader("Seasons")
        // Keyed by season number so each season's composition state follows it when the list
        // changes order.
        seasons.forEach { season -> key(season.seasonNumber) { seasonAction(season) } }
    }
}

// Watch-progress helpers

val WatchProgressRecord.remainingMinutes: Int
    get() {
        // Clamped to 0 so a position at or past the duration never gives a negative count.
        val remaining = durationMs - positionMs
        if (remaining <= 0) return 0
        // Integer division floors to whole minutes. For example, 90_000 ms left gives 1 and 59_000
        // ms gives 0.
        return (remaining / MS_PER_MINUTE).toInt()
    }

val WatchProgressRecord.episodeLabel: String?
    get() {
        // Both season and episode numbers are needed for a label. If either is missing, the result
        // is null.
        val s = seasonNumber ?: return null
        val e = episodeNumber ?: return null
        return EpisodeLabel.display(s, e)
    }

fun remainingTimeString(minutes: Int): String = "${TMDBText.runtimeString(minutes)} left"

/** Season card with poster, metadata, and an in-progress line when a matching watch record exists. */
@Composable
fun DetailSeasonCard(season: TMDBTVDetails.Season, seriesId: Int = 0, modifier: Modifier = Modifier) {
    val records by PipelineUi.watchProgressCache.recordsFlow.collectAsState()
    // Only records for this series and season match, and only if they are above the minimum and
    // not complete. With the default seriesId of 0, only records whose tmdbId is 0 can match. A
    // season without a number never shows progress.
    val inProgressRecord = if (season.seasonNumber == null) null else records.firstOrNull { record ->
        record.tmdbId == seriesId && record.seasonNumber == season.seasonNumber &&
            record.isAboveMinimum && !record.isComplete
    }
    val shape = RoundedCornerShape(MacTokens.Corner.smPlus)
    Row(
        modifier
            .fillMaxWidth()
            .background(colors.cardBackground, shape)
            .clip(shape)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.smPlus),
        horizontalArrangement = Arrangement.spacedBy(layout.contentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fraction is null without a matching record, so no bar is drawn.
        SeasonPoster(season, inProgressRecord?.fraction)

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            BasicText(
                season.name ?: "Season ${season.seasonNumber ?: 0}",
                style = type.body(FontWeight.SemiBold).copy(color = colors.primaryText),
            )

            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.Top) {
                season.episodeCount?.let {
                    BasicText("$it episodes", style = type.metadata().copy(color = colors.secondaryText))
                }
                // Keeps only the text before the first "-", so a "YYYY-MM-DD" air date shows just
                // its year.
                season.airDate?.split("-")?.firstOrNull()?.let {
                    BasicText(it, style = type.metadata().copy(color = colors.tertiaryText))
                }
            }

            val label = inProgressRecord?.episodeLabel
            // The in-progress line takes precedence over the overview. If a record matches but has
            // no episode label, the overview is shown instead.
            when {
                inProgressRecord != null && label != null -> BasicText(
                    "$label · ${remainingTimeString(inProgressRecord.remainingMinutes)}",
                    style = type.caption2().copy(color = MacColors.white.copy(alpha = 0.8f)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                !season.overview.isNullOrEmpty() -> BasicText(
                    season.overview!!,
                    style = type.metadata().copy(color = colors.tertiaryText),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }

        // Decorative chevron, hidden from accessibility.
        MacGlyph(MacGlyphs.chevronRight, type.captionIcon, colors.tertiaryText, Modifier.clearAndSetSemantics { })
    }
}

@Composable
private fun SeasonPoster(season: TMDBTVDetails.Season, progressFraction: Double?) {
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    if (season.posterPath != null) {
        // Bottom-centre alignment pins the progress bar to the poster's lower edge. The bar is
        // drawn only on this branch, so a season without a poster never shows progress.
        Box(Modifier.size(layout.seasonPosterWidth, layout.seasonPosterHeight).clip(shape), contentAlignment = Alignment.BottomCenter) {
            RemoteImage(tmdbImageURL(season.posterPath!!, "w185"), Modifier.size(layout.seasonPosterWidth, layout.seasonPosterHeight)) {
                MacGlyph(HubGlyphs.tv, type.placeholderIconSmall, colors.tertiaryText)
            }
            progressFraction?.let { WatchProgressBar(it) }
        }
    } else {
        Box(
            Modifier.size(layout.seasonPosterWidth, layout.seasonPosterHeight).clip(shape).background(colors.subtleOverlay),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(HubGlyphs.tv, type.placeholderIconSmall, colors.tertiaryText)
        }
    }
}

// DetailCollectionSection

@Composable
fun DetailCollectionSection(
    parts: List<CollectionPart>,
    collectionName: String?,
    modifier: Modifier = Modifier,
    partAction: @Composable (CollectionPart) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(layout.contentSpacing), horizontalAlignment = Alignment.Start) {
        // "Related" is the header when the collection has no name.
        DetailSectionHeader(collectionName ?: "Related")
        FadingHorizontalScrollView {
            Row(horizontalArrangement = Arrangement.spacedBy(layout.contentSpacing), verticalAlignment = Alignment.Top) {
                // Keyed by part id so each card keeps its state when the parts list changes.
                parts.forEach { part -> key(part.id) { partAction(part) } }
            }
        }
    }
}

// DetailCollectionPartCard (leaf)

/** Small poster card with title and year. */
@Composable
fun DetailCollectionPartCard(part: CollectionPart, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(MacTokens.Corner.base)

    Column(
        modifier.width(layout.partPosterWidth),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (part.posterPath != null) {
            RemoteImage(tmdbImageURL(part.posterPath!!, "w185"), Modifier.size(layout.partPosterWidth, layout.partPosterHeight).clip(shape)) {
                MacGlyph(HubGlyphs.film, type.placeholderIconLarge, colors.tertiaryText)
            }
        } else {
            Box(
                Modifier.size(layout.partPosterWidth, layout.partPosterHeight).clip(shape).background(colors.lightOverlay),
                contentAlignment = Alignment.Center,
            ) {
                MacGlyph(HubGlyphs.film, type.placeholderIconLarge, colors.tertiaryText)
            }
        }

        BasicText(
            part.title ?: "Unknown",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = type.caption2(FontWeight.Medium).copy(color = colors.primaryText, textAlign = TextAlign.Center),
        )

        part.year?.let {
            BasicText(it, style = type.collectionPartYear().copy(color = colors.tertiaryText))
        }
    }
}
