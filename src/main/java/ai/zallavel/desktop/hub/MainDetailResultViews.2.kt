package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.io.extension

/**
 * One rename result: the original name, then the new name (or the reason it was not renamed)
 * and, for renamed rows, the status pills.
 */
@Composable
private fun ResultRowView(
    item: BeforeAfterItem,
    reasonShownAbove: Boolean,
    preferredLanguage: String?,
) {
    val colors = Mac.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.beforeURL.name,
            color = colors.ink(),
            style = HubType.body,
            modifier = Modifier.weight(1f).padding(end = MacTokens.Spacing.sm),
        )
        // Both halves take weight 1f, so the original name and the result split the row width
        // equally.
        Row(
            modifier = Modifier.weight(1f).padding(start = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copied to a local so the null check below smart-casts; a property of an item from
            // another module cannot be smart-cast directly.
            val afterURL = item.afterURL
            if (afterURL != null) {
                val afterColor = when {
                    // Branch order matters: any row whose outcome is not renamed turns orange even
                    // when a new name exists, and green is reserved for renamed rows whose state
                    // is completed; renamed rows still processing stay plain ink.
                    item.outcome != BeforeAfterOutcome.renamed -> HubColors.signalOrange(colors)
                    item.state == ProcessingState.completed -> HubColors.signalGreen(colors)
                    else -> colors.ink()
                }
                Text(
                    afterURL.name,
                    color = afterColor,
                    style = HubType.body,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    // When the reason is already shown above this row, a short generic line
                    // replaces the message so it is not repeated.
                    Text(
                        if (reasonShownAbove) "Not renamed." else item.message,
                        color = HubColors.retryPendingText(colors),
                        style = HubType.body,
                    )
                    // retriesOnNextScan is nullable, so comparing with true treats null as no
                    // retry; the hint appears only for failed rows.
                    if (item.outcome == BeforeAfterOutcome.failed && item.retriesOnNextScan == true) {
                        Text(
                            "Tries again automatically.",
                            color = colors.ink(0.85f),
                            style = HubType.subheadline,
                        )
                    }
                }
            }

            // Pills only on renamed rows that have a new file.
            if (item.outcome == BeforeAfterOutcome.renamed && afterURL != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Audio-language match pill.
                        audioLanguageLabel(item.audioLanguages, preferredLanguage)?.let { (text, color) ->
                            Pill(text, color)
                        }
                        // This row's media type.
                        item.mediaType?.let { MediaTypeLabel(it) }
                    }
                    // Drawn on its own line under the language and media-type pills rather than
                    // beside them.
                    if (item.languageMismatch) {
                        Pill(
                            "Wrong audio language",
                            HubTokens.Swatch.warningCoral,
                            fill = 0.2f,
                            glyph = MacGlyphs.exclamationTriangleFill,
                            help = "Detected audio language does not match your preferred language",
                        )
                    }
                    val oldExt = item.beforeURL.extension
                    val newExt = afterURL.extension
                    // The comparison ignores case, so "MKV" against "mkv" shows no pill, while
                    // movie.avi becoming movie.mkv shows ".AVI → .MKV".
                    if (!oldExt.equals(newExt, ignoreCase = true)) {
                        Pill(
                            ".${oldExt.uppercase()} → .${newExt.uppercase()}",
                            HubTokens.Swatch.pastelBlue,
                            fill = 0.2f,
                            glyph = HubGlyphs.arrowTriangleSwap,
                            help = "An existing file with a different extension was found. " +
                                "The larger file was kept automatically.",
                        )
                    }
                    // The pill appears only when a note exists, and the note itself becomes the
                    // tooltip text.
                    item.remappingNote?.let { note ->
                        Pill(
                            "Renumbered",
                            HubTokens.Swatch.softPurple,
                            fill = 0.2f,
                            glyph = HubGlyphs.arrowTriangle2Circlepath,
                            help = note,
                        )
                    }
                }
            }
        }
    }
}
