package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// ── Language normalization ──────────────────────────────────────

private val LANGUAGE_NORMALIZATION: Map<String, String> =
    buildMap {
        // Only aliases become keys. The canonical code itself is never inserted, so a lookup of
        // "en" finds nothing. If the same alias were passed twice, the later canonical would
        // overwrite the earlier one.
        fun map(canonical: String, vararg aliases: String) {
            for (alias in aliases) {
                put(alias, canonical)
            }
        }
        // All keys are lowercase, so lookups match only lowercase input.
        map("en", "eng", "english")
        map("ja", "jpn", "japanese")
        map("ru", "rus", "russian")
        // Some languages list both the ISO 639-2 bibliographic and terminology codes (fre/fra,
        // ger/deu), so either form maps to the same two-letter ISO 639-1 code.
        map("fr", "fre", "fra", "french")
        map("de", "ger", "deu", "german")
        map("es", "spa", "spanish")
        map("it", "ita", "italian")
        map("pt", "por", "portuguese")
        map("zh", "zho", "chi", "chinese")
        map("ko", "kor", "korean")
        map("hi", "hin", "hindi")
        map("ar", "ara", "arabic")
        map("th", "tha", "thai")
        map("pl", "pol", "polish")
        map("tr", "tur", "turkish")
        map("uk", "ukr", "ukrainian")
        map("nl", "nld", "dut", "dutch")
        map("sv", "swe", "swedish")
        map("no", "nor", "norwegian")
        map("da", "dan", "danish")
        map("fi", "fin", "finnish")
        map("cs", "ces", "cze", "czech")
        map("hu", "hun", "hungarian")
        map("ro", "ron", "rum", "romanian")
        map("bg", "bul", "bulgarian")
        map("hr", "hrv", "croatian")
        map("sr", "srp", "serbian")
        map("he", "heb", "hebrew")
        map("vi", "vie", "vietnamese")
        map("id", "ind", "indonesian")
        map("ms", "msa", "may", "malay")
        map("ta", "tam", "tamil")
        map("te", "tel", "telugu")
    }

private const val SECONDS_PER_MINUTE = 60

@Composable
private fun ResultsHeaderView(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    Row(
        modifier =
            modifier.padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xs,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both labels have a weight of 1f, so the row width is split evenly into two columns.
        Text(
            text = "Original",
            modifier = Modifier.weight(1f),
            color = colors.secondaryText,
            style = HubType.callout,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Renamed",
            modifier = Modifier.weight(1f),
            color = colors.secondaryText,
            style = HubType.callout,
            textAlign = TextAlign.Center,
        )
    }
}
