package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.placeholderGlyph
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ─── Dimensões ───────────────────────────────────────────────────────────────

private const val MINUTES_PER_HOUR = 60L
/**
 * Evaluates to 1440 and is a Long because MINUTES_PER_HOUR is, so products built from it stay in
 * Long.
 */
private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR
private const val DAYS_PER_WEEK = 7L
private const val TIME_SAVED_DECIMAL_LIMIT = 10
private const val PERCENT = 100
private const val HALF_TURN = 180f

// ─── Container ───────────────────────────────────────────────────────────────

@Composable
fun StatisticsDashboardView(store: StatisticsStore) {
    Column(modifier = Modifier.fillMaxWidth()) {
        StatisticsDashboardContent(store)
        // Only later sections get top padding, which spaces sections apart without adding a gap
        // above the first.
        RenameHistorySection(store, Modifier.padding(top = MacTokens.Spacing.xxl))
        DataResetSection(store, Modifier.padding(top = MacTokens.Spacing.xxl))
    }
}

/**
 * Body content for the Statistics dashboard. Composes Overview and the
 * per-media-type breakdown.
 */
@Composable
fun StatisticsDashboardContent(store: StatisticsStore) {
    // Collecting as state recomposes this whole dashboard each time the store emits new
    // statistics.
    val statistics by store.statistics.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxl),
    ) {
        // — Overview —
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
            SectionHeading("Overview")
            // The order of the add calls sets the order of the cards in the band.
            val metrics = buildList {
                add(StatMetric("Files renamed", formatted(statistics.totalFilesRenamed), "All time"))
                add(
                    StatMetric(
                        "Time saved",
                        formatTimeSaved(statistics.estimatedTimeSavedHours),
                        "at 3 min a file",
                    ),
                )
                // Locale.ROOT keeps the decimal point fixed whatever the user's locale, and the
                // value is printed as-is with a literal percent sign, so 92.46 shows as "92.5%".
                add(
                    StatMetric(
                        "Match accuracy",
                        String.format(Locale.ROOT, "%.1f%%", statistics.accuracy),
                        "${formatted(statistics.totalSuccessfulMatches)} of ${formatted(statistics.totalFilesRenamed)} matched",
                    ),
                )
                // The card is added only when a series name exists, so the band holds three
                // metrics instead of four until then.
                statistics.largestSeriesName?.let { name ->
                    add(
                        StatMetric(
                            "Largest series",
                            formatted(statistics.largestSeriesCount),
                            "episodes in $name",
                        ),
                    )
                }
            }
            StatBand(metrics)
        }

        // — By media type —
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
            SectionHeading("By Media Type")
            // All three rows are always passed in this fixed order, even when a count is zero.
            MediaTypeBreakdown(
                rows = listOf(
                    BreakdownRow(
                        "Movies",
                        statistics.totalMoviesRenamed,
                        HubSheetTokens.Swatch.pastelPurple,
                    ),
                    BreakdownRow(
                        "TV Shows",
                        statistics.totalSeriesEpisodesRenamed,
                        HubSheetTokens.Swatch.pastelGreen,
                    ),
                    BreakdownRow(
                        "Anime",
                        statistics.totalAnimeEpisodesRenamed,
                        HubSheetTokens.Swatch.pastelPink,
                    ),
                ),
            )
        }

    }
}

/**
 * Truncates, never rounds: 0.75 gives "45 min", 9.96 gives "10.0 hrs", 12.9 gives "12 hrs".
 */
private fun formatTimeSaved(hours: Double): String = when {
    hours < 1.0 -> "${(hours * 60).toInt()} min"
    // Locale.ROOT always prints a dot decimal separator, whatever the user's locale.
    hours < 10.0 -> String.format(Locale.ROOT, "%.1f hrs", hours)
    else -> "${hours.toInt()} hrs"
}

/**
 * Uses the default locale's digit grouping, e.g. 12345 becomes "12,345" in US English.
 */
private fun formatted(value: Int): String = NumberFormat.getIntegerInstance().format(value)

@Composable
private fun SectionHeading(title: String) {
    Text(
        title,
        Modifier.semantics { heading() },
        color = Mac.colors.primaryText,
        style = HubSheetType.title3Semibold,
    )
}

// A stat band: a row of metrics, each a column of value, label and detail,
// split by thin dividers.
@Composable
private fun StatBand(metrics: List<StatMetric>) {
    val colors = Mac.colors

    // The height is pinned to IntrinsicSize.Min, the tallest metric column. This gives each
    // divider's fillMaxHeight a bounded height to fill; without it, dividers could stretch to the
    // full available height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.cardBackground)
            .padding(vertical = MacTokens.Spacing.mdPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // Dividers go only between metrics, so three metrics get two dividers. An empty list still
        // draws the padded card background.
        metrics.forEachIndexed { index, metric ->
            if (index > 0) {
                // Decorative divider between metrics
                Box(
                    modifier = Modifier
                        .padding(vertical = MacTokens.Spacing.xs)
                        .width(MacTokens.Border.thin)
                        .fillMaxHeight()
                        .background(HubSheetColors.subtleBorder(colors))
                        .semantics { hideFromAccessibility() },
                )
            }
            // Equal weights split the width evenly whatever the text lengths. Merging descendants
            // makes screen readers announce value, label and detail as one item.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = MacTokens.Spacing.mdPlus)
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                Text(
                    text = metric.value,
                    style = HubSheetType.statValue,
                    color = colors.primaryText,
                    maxLines = 1,
                )
                Text(
                    text = metric.label,
                    style = HubSheetType.callout,
                    color = colors.secondaryText,
                    maxLines = 1,
                )
                // Only the detail shows an ellipsis. Value and label are clipped at one line with
                // no marker.
                Text(
                    text = metric.detail,
                    style = HubSheetType.caption,
                    color = colors.primaryText.copy(alpha = 0.7f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Lays out the media-type breakdown card: a row per media type with its title,
// a proportional bar and a count.
@Composable
private fun MediaTypeBreakdown(rows: List<BreakdownRow>) {
    val colors = Mac.colors
    val total = rows.sumOf { it.count }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.cardBackground).padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
    ) {
        // Also covers an empty list. The share and percent helpers are only reached when total is
        // non-zero, so neither is ever asked to divide by zero.
        if (total == 0) {
            Text(
                "Nothing organized yet. Each file you rename is counted here by type.",
                color = colors.tertiaryText,
                style = HubSheetType.callout,
            )
        } else {
            rows.forEach { row ->
                val rowLabel =
                    "${row.title}, ${formatted(row.count)}, ${mediaTypePercentText(total, row.count)}"
                // clearAndSetSemantics replaces the children's semantics, so a screen reader hears
                // one label per row (title, count, percent) instead of three separate texts.
                Row(
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                        contentDescription = rowLabel
                    },
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed title width keeps every bar starting at the same x, so the bar
                    // lengths can be compared across rows.
                    Text(
                        row.title,
                        modifier = Modifier.width(HubSheetTokens.Dimension.d90),
                        color = colors.secondaryText,
                        maxLines = 1,
                        style = HubSheetType.body,
                    )
                    // The track takes whatever width remains after the two fixed-width texts.
                    Box(
                        modifier = Modifier.weight(1f).height(HubSheetTokens.Dimension.d6)
                            .background(HubSheetColors.meterTrack(colors), CircleShape),
                    ) {
                        // The fill is a fraction of the track, not of the card. For example, a
                        // share of 0.25 fills a quarter of the track.
                        Box(
                            modifier = Modifier.fillMaxWidth(mediaTypeShare(total, row.count))
                                .fillMaxHeight().background(row.color, CircleShape),
                        )
                    }
                    // A fixed width with end alignment keeps the counts right-aligned in a column.
                    Text(
                        formatted(row.count),
                        modifier = Modifier.width(HubSheetTokens.Dimension.d48),
                        color = colors.primaryText,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        style = HubSheetType.headlineBoldDigits,
                    )
                }
            }
        }
    }
}

/**
 * Shows the rename history with a text search and a time range filter; when the history is empty,
 * an empty state replaces the controls and the list.
 */
@Composable
private fun RenameHistorySection(
    store: StatisticsStore,
    modifier: Modifier = Modifier,
) {
    val mac = Mac.colors
    val renameHistory by store.renameHistory.collectAsState()
    var searchText by remember { mutableStateOf("") }
    // Starts on the today range, so older entries stay hidden until another range is picked;
    // neither the filter nor the query survives leaving the composition.
    var selectedFilter by remember { mutableStateOf(HistoryTimeFilter.today) }

    // Entries must fall in the selected time range and, if a query is set, match it in a name or the media type
    val filteredHistory =
        renameHistory
            .filter { entry ->
                selectedFilter.matches(entry.date) &&
                    if (searchText.isEmpty()) {
                        true
                    } else {
                        // Both sides are lowercased, so matching ignores case: the query "IMG"
                        // matches "img_01.jpg". A query of only spaces is not empty and is matched
                        // as typed.
                        val searchLower = searchText.lowercase()
                        entry.originalFileName.lowercase().contains(searchLower) ||
                            entry.renamedFileName.lowercase().contains(searchLower) ||
                            entry.mediaType.lowercase().contains(searchLower)
                    }
            }

    // With 12 entries and 3 passing the filter this reads "Showing 3 of 12"; when nothing is
    // excluded it reads "Showing all 12".
    val showingText =
        if (filteredHistory.size == renameHistory.size) {
            "Showing all ${renameHistory.size}"
        } else {
            "Showing ${filteredHistory.size} of ${renameHistory.size}"
        }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both texts in this row align by baseline, so the title and the smaller count
                // caption share a text line.
                Text(
                    text = "Rename History",
                    color = mac.primaryText,
                    style = HubSheetType.title3Semibold,
                    modifier =
                        Modifier
                            .alignByBaseline()
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Rename History"
                            },
                )
                // Takes the free width, pushing the count to the trailing edge.
                Spacer(Modifier.weight(1f))
                if (renameHistory.isNotEmpty()) {
                    Text(
                        text = showingText,
                        style = HubSheetType.caption,
                        color = mac.primaryText.copy(alpha = 0.7f),
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }
            Text(
                text = "Newest first; the last 500 are kept.",
                style = HubSheetType.caption,
                color = mac.primaryText.copy(alpha = 0.7f),
                maxLines = 1,
            )
        }

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.lg))
                    .background(mac.cardBackground),
            verticalArrangement = Arrangement.Top,
        ) {
            // The controls show whenever any history exists, even if the filter excludes every
            // entry, so the user can still widen the range or clear the query.
            if (renameHistory.isEmpty()) {
                HistoryEmptyState()
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.base),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OrgoSearchField(
                        placeholder = "Search filenames",
                        text = searchText,
                        onTextChange = { searchText = it },
                        accessibilityLabel = "Search rename history by filename or media type",
                        modifier = Modifier.weight(1f),
                    )
                    HelpTooltip("Choose the date range of the history") {
                        OrgoSegmentedControl(
                            options = HistoryTimeFilter.entries.toList(),
                            selected = selectedFilter,
                            onSelect = { selectedFilter = it },
                            label = { it.title },
                        )
                    }
                }

                // A thin divider between the controls and the list.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(MacTokens.Border.thin)
                            .background(HubSheetColors.subtleBorder(mac)),
                )

                HistoryList(filteredHistory)
            }
        }
    }
}

/**
 * Shows the given entries as they are, with no sorting or filtering here.
 */
@Composable
private fun HistoryList(filteredHistory: List<LocalRenameHistoryEntry>) {
    val colors = Mac.colors
    // This one state is shared by the list and the scrollbar, so the scrollbar follows the list's
    // scroll position.
    val hState = rememberLazyListState()

    // The max height caps the list, so a long history scrolls inside this box and does not grow
    // the sheet with every entry.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = HubSheetTokens.Dimension.d400),
    ) {
        LazyColumn(
            state = hState,
            contentPadding = PaddingValues(vertical = MacTokens.Spacing.xs),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Passes this list scope so the helper can add the rows.
            historyListItems(filteredHistory, colors)
        }
        // Placed after the list so it draws on top of the rows, pinned to the right edge.
        MacLazyScrollbar(hState, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
private fun HistoryEmptyState() {
    val colors = Mac.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.xxl + MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        MacGlyph(
            HubSheetGlyphs.tray,
            MacTokens.IconSize.display,
            colors.tertiaryText
        )
        Text(
            "No rename history yet",
            style = HubSheetType.bodyMedium,
            color = colors.secondaryText
        )
        Text(
            "Files you rename will appear here so you can track every change",
            style = HubSheetType.callout,
            color = colors.tertiaryText,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun RenameHistoryRow(
    entry: LocalRenameHistoryEntry,
    drawsDividerBelow: Boolean,
) {
    val colors = Mac.colors
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val rowBackground by animateColorAsState(
        targetValue =
            if (isHovered) {
                HubSheetColors.lightOverlay(colors)
            } else {
                // The overlay colour is kept at zero alpha rather than plain transparent. That way
                // the fade changes only alpha and does not pass through another hue.
                HubSheetColors.lightOverlay(colors).copy(alpha = 0f)
            },
        animationSpec =
            tween(
                durationMillis = 150,
                easing = EaseInOut,
            ),
        label = "historyRowHover",
    )
    // The list builder is keyed on entry, so the menu always copies the names of the row currently
    // shown.
    val menuItems =
        remember(entry) {
            {
                listOf(
                    ContextMenuItem("Copy Name") { copyToClipboard(entry.renamedFileName) },
                    ContextMenuItem("Copy Original Name") { copyToClipboard(entry.originalFileName) },
                )
            }
        }

    ContextMenuArea(items = menuItems) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(HubSheetTokens.Spacing.statActionControlCornerRadius))
                        .background(rowBackground)
                        .then(
                            if (drawsDividerBelow) {
                                Modifier.drawRenameHistoryBottomDivider(colors.separator)
                            } else {
                                Modifier
                            },
                        )
                        .hoverable(interactionSource)
                        .padding(vertical = HubSheetTokens.Spacing.historyRowVerticalPadding),
            ) {
                MediaTypeBadge(entry.mediaType)
                Spacer(Modifier.width(HubSheetTokens.Spacing.historyBadgeTrailing))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = entry.renamedFileName,
                        style =
                            MaterialTheme.typography.bodySmall.copy(
                                fontFeatureSettings = HubSheetTokens.Typography.monospacedDigitsFeature,
                                fontWeight = HubSheetTokens.Typography.primaryFileWeight,
                            ),
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(HubSheetTokens.Spacing.historyTitleToDateSpacing))
                    Text(
                        text = relativeDate(entry.date),
                        style =
                            MaterialTheme.typography.labelSmall.copy(
                                fontFeatureSettings = HubSheetTokens.Typography.monospacedDigitsFeature,
                                fontWeight = HubSheetTokens.Typography.relativeDateWeight,
                            ),
                        color = colors.secondaryText,
                    )
                }
            }
        }
    }
}

private fun Modifier.drawRenameHistoryBottomDivider(color: Color): Modifier =
    drawWithContent {
        // Content is drawn first, so the divider paints on top of the row.
        drawContent()
        drawLine(
            color = color,
            start = Offset(0f, size.height - HubSheetTokens.BorderWidth.hairline.toPx() / 2f),
            end = Offset(size.width, size.height - HubSheetTokens.BorderWidth.hairline.toPx() / 2f),
            strokeWidth = HubSheetTokens.BorderWidth.hairline.toPx(),
        )
    }

private fun copyToClipboard(value: String) {
    // With a null owner, nothing is notified when another value later replaces this one on the
    // clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(value), null)
}

@Composable
private fun MediaTypeBadge(mediaType: String) {
    val colors = Mac.colors
    // Matching ignores case. Any unrecognised or empty type shows as "File" with the document
    // glyph. This when and the one below must list the same keys.
    val typeName =
        when (mediaType.lowercase()) {
            "series" -> "TV show"
            "anime" -> "Anime"
            "movie" -> "Movie"
            else -> "File"
        }
    val (icon, tint) =
        when (mediaType.lowercase()) {
            "movie" -> HubSheetGlyphs.filmFill to HubSheetTokens.Swatch.pastelPurple
            "series" -> HubSheetGlyphs.tvFill to HubSheetTokens.Swatch.pastelGreen
            "anime" -> HubSheetGlyphs.sparklesTvFill to HubSheetTokens.Swatch.pastelPink
            else -> HubSheetGlyphs.docFill to colors.secondaryText
        }
    HelpTooltip(typeName) {
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier
                    .size(HubSheetTokens.GlyphTextSize.mediaBadgeSize)
                    .clip(
                        RoundedCornerShape(
                            HubSheetTokens.GlyphTextSize.mediaBadgeCornerRadius,
                        ),
                    )
                    .background(tint.copy(alpha = HubSheetTokens.GlyphTextSize.mediaBadgeFillAlpha)),
        ) {
            Icon(icon, contentDescription = typeName, tint = tint, modifier = Modifier.size(HubSheetTokens.Size.smallGlyph))
        }
    }
}

private fun relativeDate(date: Instant): String {
    val zoneId = ZoneId.systemDefault()
    // A date in the future gives a negative count, which falls into "Just now". toMinutes
    // truncates, so 59.9 seconds still counts as under a minute.
    val elapsedMinutes = Duration.between(date, Instant.now()).toMinutes()
    // Days are whole 24-hour blocks, not calendar days. For example, 1,500 minutes gives 1 day, 1
    // hour and 0 minutes.
    val days = elapsedMinutes / (24L * 60L)
    val hours = (elapsedMinutes % (24L * 60L)) / 60L
    val minutes = elapsedMinutes % 60L
    // Pick the unit from the total elapsed time, not from its remainders.
    return when {
        elapsedMinutes < 1L -> "Just now"
        // Below 60, minutes equals elapsedMinutes, so 45 elapsed minutes reads "45m ago".
        elapsedMinutes < 60L -> "${minutes}m ago"
        // This branch covers 60 to 1,439 minutes. For example, 90 minutes gives hours = 1, which
        // reads "1h ago".
        days == 0L -> "${hours}h ago"
        else -> {
            val renameDate = date.atZone(zoneId).toLocalDate()
            val today = LocalDate.now(zoneId)
            // "Yesterday" uses the calendar date in the system zone, while the "d ago" count uses
            // elapsed 24-hour blocks. A rename 30 hours ago, two calendar days back, therefore
            // reads "1d ago".
            if (renameDate == today.minusDays(1)) {
                "Yesterday"
            } else if (days < 7L) {
                "${days}d ago"
            } else {
                DateTimeFormatter
                    .ofPattern(
                        if (renameDate.year == today.year) "MMM d" else "MMM d, yyyy",
                        Locale.getDefault(),
                    )
                    .format(date.atZone(zoneId))
            }
        }
    }
}

// Destructive data actions, each guarded by an inline confirmation.
@Composable
private fun DataResetSection(store: StatisticsStore, modifier: Modifier = Modifier) {
    val c = Mac.colors
    // Collecting the flow as state makes the count recompose whenever the store publishes a new
    // history, such as after a clear.
    val renames by store.renameHistory.collectAsState()
    // Each action keeps its own flag, so opening one confirmation leaves the other closed. Both
    // flags start false on first composition.
    var clearHistoryOpen by remember { mutableStateOf(false) }
    var resetStatsOpen by remember { mutableStateOf(false) }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
        SectionHeading("Data Management")
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.lg))
                .background(c.cardBackground)
                .padding(MacTokens.Spacing.base),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // The row's button only sets the flag. The store call runs only from onConfirm, so
            // nothing is removed until the user confirms.
            InlineConfirmation(
                isPresented = clearHistoryOpen,
                onDismiss = { clearHistoryOpen = false },
                message = "Clear rename history? Every entry is permanently removed. Undo and redo are not affected.",
                confirm = "Clear History",
                onConfirm = { store.clearRenameHistory() },
            ) {
                // The count covers every entry the history holds.
                val renameCount = renames.size
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OrgoIcon("clock.arrow.circlepath", 14f, Mac.colors.tertiaryText)
                    Text("Clear Rename History", modifier = Modifier.weight(1f), style = MacTokens.Font.bodyMedium, color = Mac.colors.primaryText)
                    Text("$renameCount entries", style = MacTokens.Font.caption, color = Mac.colors.tertiaryText)
                    GhostButton("Clear…", onClick = { clearHistoryOpen = true })
                }
            }
            SettingsRowDivider()
            // This follows the same pattern: "Reset…" opens the prompt, and resetStatisticsOnly
            // runs only when confirmed.
            InlineConfirmation(
                isPresented = resetStatsOpen,
                onDismiss = { resetStatsOpen = false },
                message = "Reset statistics? Every usage statistic goes back to zero. Your settings and rename history are not affected.",
                confirm = "Reset",
                onConfirm = { store.resetStatisticsOnly() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OrgoIcon("arrow.counterclockwise", 14f, Mac.colors.tertiaryText)
                    Text("Reset Statistics", modifier = Modifier.weight(1f), style = MacTokens.Font.bodyMedium, color = Mac.colors.primaryText)
                    GhostButton("Reset…", onClick = { resetStatsOpen = true })
                }
            }
        }
    }
}

/**
 * A titled reset action with a full-width destructive button. With enabled false, the button is
 * shown but cannot be clicked.
 */
@Composable
private fun ResetBlock(
    title: String,
    detail: String,
    buttonTitle: String,
    glyph: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Text(title, style = HubSheetType.bodySemibold, color = colors.primaryText)
        Text(detail, style = HubSheetType.callout, color = colors.tertiaryText)
        SolidButton(
            label = buttonTitle,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            kind = SolidButtonKind.Destructive,
            size = SolidButtonSize.Small,
            enabled = enabled,
            leading = glyph,
        )
    }
}

/**
 * Shows content and, only while isPresented is true, an inline confirmation below it.
 */
@Composable
private fun InlineConfirmation(
    isPresented: Boolean,
    onDismiss: () -> Unit,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        content()
        // The confirmation is added below the content rather than replacing it, so the content
        // stays visible while asking.
        if (isPresented) {
            OrgoInlineConfirmation(
                message = message,
                confirmTitle = confirm,
                onCancel = onDismiss,
                // Confirming also dismisses the confirmation.
                onConfirm = remember(onConfirm, onDismiss) {
                    {
                        // onConfirm runs before onDismiss, so if it throws, the confirmation stays
                        // shown.
                        onConfirm()
                        onDismiss()
                    }
                },
            )
        }
    }
}

@Composable
private fun OrgoOptionRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    // One source is shared by hoverable and clickable so that hovering drives the fill colour. The
    // ripple is turned off because the fill already gives feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovering by interactionSource.collectIsHoveredAsState()
    // Selection wins over hover, so a selected row keeps its fill while the pointer is over it.
    val fill = when {
        isSelected -> HubSheetColors.optionSelectedFill(colors)
        isHovering -> colors.primaryText.copy(alpha = 0.1f)
        else -> colors.primaryText.copy(alpha = 0f)
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(fill)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics {
                // Exposes the row as a selectable button so assistive technology can tell which
                // option is chosen.
                role = Role.Button
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = HubSheetType.body,
            color = if (isSelected) HubSheetColors.optionSelectedInk(colors) else colors.primaryText,
            maxLines = 1,
        )
        // Takes the leftover width after the label, and keeps at least a base-sized gap after it.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.base))
    }
}

/**
 * TooltipArea is experimental in Compose Foundation, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HelpTooltip(
    text: String,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .background(colors.inputSurface, RoundedCornerShape(MacTokens.Corner.md))
                    .border(MacTokens.Border.thin, colors.border, RoundedCornerShape(MacTokens.Corner.md))
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
            ) {
                Text(text = text, style = HubSheetType.label, color = colors.primaryText)
            }
        },
        content = content,
    )
}

/** Fraction of [total] that [count] makes up, or 0 when there is nothing to count. */
private fun mediaTypeShare(total: Int, count: Int): Float =
    if (total > 0) count.toFloat() / total else 0f

/** Whole-number percentage of [count] within [total], e.g. "42%". */
private fun mediaTypePercentText(total: Int, count: Int): String =
    if (total > 0) {
        // Locale.ROOT keeps the digits and the rounding independent of the user's locale. "%.0f"
        // rounds half up, so 1 of 3 gives "33%" and 2 of 3 gives "67%", and the shares of all
        // types may not add up to exactly 100%.
        String.format(Locale.ROOT, "%.0f%%", count.toDouble() / total * 100)
    } else {
        "0%"
    }

@Composable
private fun HistoryEmptyHint(
    colors: MacPalette,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(
            glyph = MacGlyphs.magnifyingGlass,
            size = MacTokens.IconSize.xl,
            tint = colors.tertiaryText,
        )
        Text(
            text = "No results found",
            style = HubSheetType.bodyMedium,
            color = colors.secondaryText,
        )
        Text(
            text = "Try another search, or a wider date range",
            style = HubSheetType.callout,
            color = colors.tertiaryText,
        )
    }
}

private fun LazyListScope.historyListItems(
    filteredHistory: List<LocalRenameHistoryEntry>,
    colors: MacPalette,
) {
    // An empty list shows a single hint item instead of rows, and this check must come first
    // because last() throws on an empty list.
    if (filteredHistory.isEmpty()) {
        item {
            HistoryEmptyHint(
                colors = colors,
                modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xxl),
            )
        }
    } else {
        // Read once so each row compares ids instead of indexes. Every row except the last gets a
        // divider. Ids must be unique because they are also the lazy-list keys, and Compose
        // rejects duplicate keys.
        val lastId = filteredHistory.last().id
        items(filteredHistory, key = { it.id }) { entry ->
            val showDivider = lastId != entry.id
            RenameHistoryRow(entry, showDivider)
        }
    }
}

@Composable
private fun RenamedFileName(
    entry: LocalRenameHistoryEntry,
    colors: MacPalette,
) {
    Text(
        text = entry.renamedFileName,
        style = HubSheetType.monoBody,
        color = colors.primaryText,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun OriginalFileName(
    entry: LocalRenameHistoryEntry,
    colors: MacPalette,
) {
    // Prefixed with "was" and drawn at 70% alpha so it reads as secondary to the new name. It is
    // cut to one line, while the new name gets two.
    Text(
        text = "was ${entry.originalFileName}",
        style = HubSheetType.monoSubheadline,
        color = colors.primaryText.copy(alpha = 0.7f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Hides decorative row content from screen readers.
private fun SemanticsPropertyReceiver.hideRowFromAccessibility() {
    hideFromAccessibility()
}

/**
 * One stat's display text; value is held as a string, not a number.
 */
private data class StatMetric(val label: String, val value: String, val detail: String)

/**
 * One titled count and the color it is shown with.
 */
private data class BreakdownRow(
    val title: String,
    val count: Int,
    val color: Color,
)

/** An SF Symbol by name at [size] points; a name with no drawn glyph shows the placeholder. */
@Composable
private fun OrgoIcon(name: String, size: Float, tint: Color) {
    val glyph = when (name) {
        "arrow.counterclockwise" -> MacGlyphs.arrowCounterclockwise
        "clock.arrow.circlepath" -> MacGlyphs.clockArrowCirclepath
        else -> placeholderGlyph(name)
    }
    MacGlyph(glyph, size.dp, tint)
}

/** A quiet secondary action: the small default button. */
@Composable
private fun GhostButton(label: String, onClick: () -> Unit) {
    SolidButton(label, onClick, size = SolidButtonSize.Small)
}

/** One segment per option in a shared track; the selected segment is raised. */
@Composable
private fun <T> OrgoSegmentedControl(options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> String) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    Row(Modifier.clip(shape).background(colors.inputFieldBackground).padding(MacTokens.Spacing.xxs)) {
        options.forEach { option ->
            val isSelected = option == selected
            Text(
                label(option),
                style = MacType.caption,
                color = if (isSelected) colors.primaryText else colors.secondaryText,
                modifier = Modifier
                    .clip(shape)
                    .background(if (isSelected) colors.cardBackgroundElevated else Color.Transparent)
                    .clickable { onSelect(option) }
                    .semantics { this.selected = isSelected; role = Role.Tab }
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
            )
        }
    }
}

/**
 * The rounded search input row: a magnifier glyph, a single-line text field and a clear
 * xmark-circle-fill glyph, on an `inputFieldBackground` pill.
 *
 * The clear glyph appears only while the text is non-empty; tapping it clears the text.
 */
@Composable
private fun OrgoSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(
        modifier = modifier
            .height(HubSheetTokens.Dimension.d36)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(HubSheetColors.inputFieldBackground(colors))
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = MacGlyphs.magnifyingGlass,
            size = MacTokens.IconSize.lg,
            tint = HubSheetColors.searchIcon(colors),
            // The magnifier glyph is decorative; the field carries the accessibility label.
            modifier = Modifier.semantics { contentDescription = "" },
        )
        val textStyle = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors))
        // The field is controlled: it shows only the `text` argument, so an edit appears only
        // after the caller feeds the new value back through `onTextChange`.
        BasicTextField(
            value = text,
            onValueChange = { onTextChange(it) },
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(HubSheetColors.searchText(colors)),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the search text ink, not a secondary one.
                    if (text.isEmpty()) {
                        // The placeholder uses the same `title3` style as the input, so its size
                        // and position match the typed text.
                        BasicText(
                            text = placeholder,
                            style = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors)),
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor sits on top of
                    // it. The placeholder disappears as soon as the text is non-empty.
                    inner()
                }
            },
            modifier = Modifier
                .weight(1f)
                // The text field's accessibility label.
                .semantics { contentDescription = accessibilityLabel },
        )
        // Clearing sends "" through `onTextChange`, the same path as typing, so the caller's state
        // stays the only source of the text.
        if (text.isNotEmpty()) {
            // The interaction source is remembered only while the clear glyph is shown, so a new
            // one is created each time the text turns non-empty. With `indication = null`, taps on
            // the glyph show no ripple or highlight.
            val interaction = remember { MutableInteractionSource() }
            MacGlyph(
                glyph = HubSheetGlyphs.xmarkCircleFill,
                size = MacTokens.IconSize.smPlus,
                tint = HubSheetColors.searchIcon(colors),
                modifier = Modifier
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = { onTextChange("") },
                    )
                    .semantics {
                        contentDescription = ""
                        // The clear glyph acts as a button.
                        role = Role.Button
                    },
            )
        }
    }
}
