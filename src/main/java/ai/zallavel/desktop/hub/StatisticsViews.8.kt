package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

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
