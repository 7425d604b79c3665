package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.MediaType
import ai.zallavel.desktop.theme.HubTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Small coloured label; wrapped in a tooltip when help text is given.
@Composable
private fun Pill(
    text: String,
    color: Color,
    fill: Float = 0.3f,
    glyph: ImageVector? = null,
    help: String? = null,
) {
    // Held as a lambda so the same label renders with or without the tooltip wrapper.
    val body: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .background(color.copy(alpha = fill), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (glyph != null) {
                // The icon gets no content description because the text beside it carries the
                // meaning.
                Icon(glyph, contentDescription = null, tint = color, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(text, color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (help != null) {
        HubTooltip(help) { body() }
    } else {
        body()
    }
}

@Composable
private fun MediaTypeLabel(type: MediaType) {
    when (type) {
        MediaType.movie -> Pill("Movie", HubTokens.Swatch.pastelGold)
        MediaType.series -> Pill("TV Show", HubTokens.Swatch.pastelGreen)
        MediaType.anime -> Pill("Anime", HubTokens.Swatch.pastelPink)
    }
}

// Pure mapping from audio language tags to a label and its colour.
internal fun audioLanguageLabel(audioLanguages: List<String>, preferredLanguage: String?): Pair<String, Color>? {
    // Tags are lowercased, mapped through LANGUAGE_NORMALIZATION when listed, then deduplicated,
    // so repeated tracks count once.
    val langs = audioLanguages
        .map { it.lowercase().let { c -> LANGUAGE_NORMALIZATION[c] ?: c } }
        .toSet()
    // Only lowercased, so it matches just tags as they read after normalization; a match wins over
    // every rule below, even "en".
    val preferred = preferredLanguage?.lowercase()
    if (preferred != null && langs.contains(preferred)) {
        return preferred.uppercase() to languageColor(preferred)
    }
    val nonEnglish = langs - setOf("en", "und")
    // No tracks, or only "en"/"und", yields no label.
    if (nonEnglish.isEmpty()) return null
    // For example, ["en", "fr"] gives "Dual Audio", while ["fr"] alone falls through to "FR".
    if (langs.contains("en") && nonEnglish.size == 1) {
        return "Dual Audio" to HubTokens.Swatch.pastelBlue
    }
    if (nonEnglish.size == 1) {
        val lang = nonEnglish.first()
        return lang.uppercase() to languageColor(lang)
    }
    // Sorted for a stable label, so {fr, de, en} gives "DE/FR", with "en" left out.
    return nonEnglish.sorted().joinToString("/") { it.uppercase() } to HubTokens.Swatch.pastelBlue
}

private fun languageColor(lang: String): Color = when (lang) {
    "fr" -> HubTokens.Swatch.langFrench
    "de" -> HubTokens.Swatch.langGerman
    "it" -> HubTokens.Swatch.langItalian
    "es" -> HubTokens.Swatch.langSpanish
    "pt" -> HubTokens.Swatch.langPortuguese
    "ja" -> HubTokens.Swatch.pastelBlue
    "ko" -> HubTokens.Swatch.langKorean
    "zh" -> HubTokens.Swatch.langChinese
    "ru" -> HubTokens.Swatch.langRussian
    "ar" -> HubTokens.Swatch.langArabic
    "hi" -> HubTokens.Swatch.langHindi
    else -> HubTokens.Swatch.langOther
}
