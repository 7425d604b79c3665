package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlin.math.abs

import kotlinx.coroutines.delay

/**
 * One activity event card: poster on the left; then the request title with a
 * status pill, the optional episode subtitle, the optional problem line, and
 * who added it and when.
 */
@Composable
fun ActivityEventCard(
    event: PipelineEvent,
    item: WatchlistItem?,
    modifier: Modifier = Modifier,
) {
    rememberHouseholdRevision()
    val row = ActivityEventRow(event, item)
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        ActivityPoster(item)
        // A minimum-height middle, centred vertically, so cards line up even
        // when an entry has no member or no episode subtitle.
        Column(
            Modifier.weight(1f).heightIn(min = MacTokens.Dimension.d60),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs, Alignment.CenterVertically),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Up to two lines, then ellipsis.
                Text(
                    row.title,
                    Modifier.weight(1f),
                    color = colors.primaryText,
                    style = MacType.bodySemibold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The item id may be null when the event has no watchlist item.
                ActivityStatusPill(row.status, item?.id, row.isError)
            }

            // Episode context, if any, with the full text in a tooltip.
            row.episodeSubtitle?.let { episode ->
                HelpTooltip(episode) {
                    Text(
                        episode,
                        color = colors.secondaryText,
                        style = MacType.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            row.problem?.let { problem ->
                val core = RequestsColors.retryPendingText(colors)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only this exact glyph name gets the circular arrows; any other value gets
                    // the warning triangle.
                    val glyph = if (row.problemGlyph == "arrow.triangle.2.circlepath")
                        HubGlyphs.arrowTriangle2Circlepath
                    else
                        MacGlyphs.exclamationTriangleFill
                    // Hidden from accessibility because the problem text beside it carries the
                    // meaning.
                    MacGlyph(glyph, MacTokens.IconSize.sm, core,
                        Modifier.semantics { hideFromAccessibility() })
                    Text(
                        problem,
                        color = core,
                        style = MacType.callout,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            TimeLine(row.memberName, event.timestamp)
        }
    }
}

/**
 * "Added by <member> · <relative time>" as one line; the relative time
 * refreshes every 30 seconds.
 */
@Composable
private fun TimeLine(memberName: String?, timestamp: Instant) {
    val colors = Mac.colors
    // Ticks so the "x ago" advances.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once per card and is not restarted when the timestamp
    // changes. It is cancelled when the card leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = Instant.now()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (memberName != null) {
            val ink = RequestsColors.memberText(colors)
            // fill = false lets the name shrink and ellipsize so the time never gets pushed out.
            // The cleared semantics make screen readers announce the whole group once, as "Added
            // by" plus the name.
            Row(
                Modifier
                    .weight(1f, fill = false)
                    .clearAndSetSemantics { contentDescription = "Added by $memberName" },
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(RequestsGlyphs.personFill, MacTokens.IconSize.xs, ink)
                Text(memberName, color = ink, style = MacType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Decorative separator, kept out of accessibility.
            Text(
                " · ",
                color = colors.tertiaryText,
                style = MacType.caption,
                modifier = Modifier.clearAndSetSemantics {},
                maxLines = 1,
            )
        }
        Text(relativeString(timestamp, now), color = colors.tertiaryText, style = MacType.caption, maxLines = 1)
    }
}

@Composable
private fun ActivityPoster(item: WatchlistItem?) {
    val path = item?.posterPath
    // Null when there is no item or no poster path, which leads to the placeholder below.
    val bitmap = rememberPosterBitmap(
        if (item != null && path != null) "$tmdbImageBase/w92$path" else null
    )
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(width = RequestsTokens.Size.d40, height = MacTokens.Dimension.d60).clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        val colors = Mac.colors
        // Same size as the poster so cards keep their layout whether or not an image loads.
        Box(
            Modifier
                .size(width = RequestsTokens.Size.d40, height = MacTokens.Dimension.d60)
                .background(colors.wash(0.08f), shape)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(HubSheetGlyphs.film, MacTokens.IconSize.md, colors.tertiaryText)
        }
    }
}

/**
 * Compact relative time ("5m ago", "in 3h", "just now" within a minute): the
 * largest whole unit of years, months, weeks, days, hours, minutes or seconds.
 */
fun relativeString(date: Instant, now: Instant): String {
    // Positive when date is after now. Whole seconds are truncated, so anything under a minute
    // either way reads "just now".
    val diffSec = ChronoUnit.SECONDS.between(now, date)
    if (abs(diffSec) < 60) return "just now"
    val future = date.isAfter(now)
    val zone = ZoneId.systemDefault()
    // The earlier instant always goes first so every ChronoUnit count below is zero or more. Units
    // are counted on the calendar in the system zone, so months and years follow calendar lengths
    // and a day across a clock change can be 23 or 25 hours.
    val start = (if (future) now else date).atZone(zone)
    val end = (if (future) date else now).atZone(zone)

    val years = ChronoUnit.YEARS.between(start, end)
    val months = ChronoUnit.MONTHS.between(start, end)
    val days = ChronoUnit.DAYS.between(start, end)
    val hours = ChronoUnit.HOURS.between(start, end)
    val minutes = ChronoUnit.MINUTES.between(start, end)
    val seconds = ChronoUnit.SECONDS.between(start, end)

    // The largest non-zero unit wins. For example, 3 h 10 min ago gives "3h ago", and 45 days ago
    // gives "1mo ago" because months is 1.
    val body = when {
        years > 0 -> "${years}y"
        months > 0 -> "${months}mo"
        // Reached only when under a month has passed. For example, 20 days gives "2w" and 6 days
        // gives "6d".
        days >= 7 -> "${days / 7}w"
        days > 0 -> "${days}d"
        hours > 0 -> "${hours}h"
        minutes > 0 -> "${minutes}m"
        else -> "${seconds}s"
    }
    // The sign is applied only here; the counts above are always non-negative.
    return if (future) "in $body" else "$body ago"
}
