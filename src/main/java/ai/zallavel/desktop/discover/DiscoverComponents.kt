package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.CalendarDay
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun DiscoverSpinner(
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    accessibilityLabel: String? = null,
) {
    val tokens = DiscoverTokens.spinner
    // The scale modifier only changes drawing, so the spinner keeps its unscaled layout size and
    // neighbours do not move when scale changes.
    OnboardingSpinner(
        tokens,
        modifier = modifier
            .scale(scale)
            .then(
                if (accessibilityLabel == null) {
                    // With no label, no semantics node is added, so screen readers get no
                    // description for the spinner.
                    Modifier
                } else {
                    Modifier.semantics {
                        contentDescription = accessibilityLabel
                    }
                },
            ),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DiscoverHelp(
    text: String,
    placement: TooltipPlacement = TooltipPlacement.CursorPoint(),
    maxWidth: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    val colors: MacPalette = Mac.colors
    // Dp.Unspecified means no width cap: the tooltip box then grows to fit the text on one line.
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .then(if (maxWidth == Dp.Unspecified) Modifier else Modifier.widthIn(max = maxWidth))
                    .background(colors.menuSurface)
                    .border(1.dp, colors.separator)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    text = text,
                    color = colors.ink(),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    style = TextStyle(textIndent = TextIndent.None),
                )
            }
        },
        tooltipPlacement = placement,
        content = content,
    )
}

private const val DISCOVER_SECTION_CHIP_LIMIT: Int = 4
/**
 * Locale.US keeps month abbreviations in English whatever the system locale is. "d" is not
 * zero-padded, so the fifth of March formats as "Mar 5" and the twelfth as "Mar 12".
 */
private val markMonthDay: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)

/** Compact grid form ("Aug 12" / "2026" / "No date") and long form ("Due Aug 12" / "Due 2026" / "No date yet"). */
fun releaseMark(result: TMDBSearchResult, now: Instant = Instant.now()): ReleaseMark? {
    // Both the current year and the release date are read in UTC, so the month-and-day form
    // appears only when the release falls in the same UTC year as now.
    val nowYear = now.atZone(ZoneOffset.UTC).year
    // A parseable release date decides on its own. If it is not strictly after now, the result is
    // null and the year field is never consulted.
    CalendarDay.utcDate(result.releaseDate)?.let { instant ->
        return if (instant.isAfter(now)) {
            val date = instant.atZone(ZoneOffset.UTC)
            // With now in 2025, a release on 2025-08-12 gives "Aug 12" / "Due Aug 12", and one on
            // 2026-03-01 gives "2026" / "Due 2026".
            val compact = if (date.year == nowYear) markMonthDay.format(date) else date.year.toString()
            ReleaseMark(ReleaseMark.Kind.Upcoming, "Due $compact", compact)
        } else {
            null // Release date has passed.
        }
    }
    // This runs only without a parseable date. A non-numeric year falls through, and a year equal
    // to the current one yields null.
    result.year?.trim()?.toIntOrNull()?.let { year ->
        return if (year > nowYear) ReleaseMark(ReleaseMark.Kind.Upcoming, "Due $year", year.toString()) else null
    }
    // The explicit "No date yet" mark. A normally dated title yields null.
    val noDateYet = result.releaseDate?.isBlank() == true || result.year?.isBlank() == true
    return if (noDateYet) ReleaseMark(ReleaseMark.Kind.Announced, "No date yet", "No date") else null
}
