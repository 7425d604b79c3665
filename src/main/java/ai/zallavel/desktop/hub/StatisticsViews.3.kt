package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.text.NumberFormat
import java.util.Locale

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
