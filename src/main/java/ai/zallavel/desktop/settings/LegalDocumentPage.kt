package ai.zallavel.desktop.settings

import ai.zallavel.core.legal.LegalDocumentText
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import java.awt.Desktop
import java.net.URI

// List markers recognised at the start of a line of the document source.
private const val BULLET = "•"
private const val SUB_BULLET = "◦"

/** Opens [url] in the user's default browser, logging a warning if that fails. */
fun openInBrowser(url: String) {
    // Failures from building the URI, getting the desktop or browsing are logged and not rethrown,
    // so the click handler never throws.
    runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure {
        AppLogger.warning("Could not open $url: ${it.message}")
    }
}

@Composable
internal fun LegalDocumentPage(type: LegalDocumentType) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        SolidButton(
            label = "View on Web",
            onClick = { openInBrowser(type.url) },
            modifier = Modifier.semantics { contentDescription = "View this document on the web" },
            size = SolidButtonSize.Compact,
            leading = MacGlyphs.safari,
        )
        LegalDocumentBody(type.text)
    }
}

/**
 * The whole document as selectable text at the reading measure: headings, subheadings, paragraphs and
 * two levels of bulleted list items.
 */
@Composable
private fun LegalDocumentBody(source: String) {
    val colors = Mac.colors
    // Parsing runs again only when the source string changes, not on every recomposition.
    val blocks = remember(source) { parse(source) }

    SelectionContainer {
        Column(modifier = Modifier.widthIn(max = MacTokens.Measure.prose)) {
            blocks.forEachIndexed { index, block ->
                if (index > 0) Spacer(Modifier.height(gap(blocks[index - 1], block)))
                val text = typeset(block.text)
                when (block) {
                    is LegalBlock.Heading -> Text(
                        text = text,
                        style = MacType.title3Semibold,
                        color = colors.primaryText,
                        modifier = Modifier.semantics { heading() },
                    )
                    is LegalBlock.Subheading -> Text(
                        text = text,
                        style = MacType.bodySemibold,
                        color = colors.primaryText,
                        modifier = Modifier.semantics { heading() },
                    )
                    is LegalBlock.Paragraph -> Text(text, style = MacType.body, color = colors.primaryText)
                    is LegalBlock.Bullet -> BulletRow(
                        BULLET,
                        text,
                        indent = MacTokens.Spacing.xs,
                    )
                    is LegalBlock.SubBullet -> BulletRow(
                        SUB_BULLET,
                        text,
                        indent = MacTokens.Spacing.xs + MacTokens.Spacing.lg,
                    )
                }
            }
        }
    }
}

/** A list item: the marker and its text side by side, indented from the start by [indent]. */
@Composable
private fun BulletRow(marker: String, text: String, indent: Dp) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.padding(start = indent),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker is its own Text, so wrapped lines of the item line up under the item text,
        // not under the marker.
        Text(marker, style = MacType.body, color = colors.primaryText)
        Text(text, style = MacType.body, color = colors.primaryText)
    }
}

/**
 * The vertical space before [next], given the block [previous] above it. Headings get the widest gap,
 * consecutive list items the tightest.
 */
private fun gap(previous: LegalBlock, next: LegalBlock): Dp = when {
    // Branch order decides the gap. Anything before a Heading gets xl, so Heading to Heading is
    // xl. Heading to Subheading is sm. Heading or Subheading to a paragraph or list item is
    // xsPlus.
    next is LegalBlock.Heading -> MacTokens.Spacing.xl
    previous is LegalBlock.Heading && next is LegalBlock.Subheading -> MacTokens.Spacing.sm
    previous is LegalBlock.Heading || previous is LegalBlock.Subheading -> MacTokens.Spacing.xsPlus
    next is LegalBlock.Subheading -> MacTokens.Spacing.base
    // Bullet and SubBullet count alike, so a switch between levels keeps the tight list spacing.
    previous.isListItem && next.isListItem -> MacTokens.Spacing.xs
    next.isListItem -> MacTokens.Spacing.xsPlus
    else -> MacTokens.Spacing.md
}

private val LegalBlock.isListItem: Boolean
    get() = this is LegalBlock.Bullet || this is LegalBlock.SubBullet

/** Splits the markdown-ish transcription into blocks; consecutive prose lines become one paragraph. */
private fun parse(source: String): List<LegalBlock> {
    val blocks = mutableListOf<LegalBlock>()
    // Starts true so the first prose line always opens a new paragraph. Only a blank line sets it
    // again; a heading or bullet line clears it, but prose right after one still starts a new
    // paragraph because the last block is then not a Paragraph.
    var lastWasBlank = true
    source.lines().forEach { raw ->
        val line = raw.trim()
        val blank = line.isEmpty()
        when {
            blank -> Unit
            line.startsWith(BULLET) -> blocks += LegalBlock.Bullet(line.removePrefix(BULLET).trim())
            line.startsWith(SUB_BULLET) -> blocks += LegalBlock.SubBullet(line.removePrefix(SUB_BULLET).trim())
            // A heading is recognised only when the whole trimmed line is listed in
            // LegalDocumentText. Marker lines are tested first, so a bulleted line never becomes a
            // heading, and a line listed as both heading and subheading becomes a heading.
            line in LegalDocumentText.headings -> blocks += LegalBlock.Heading(line)
            line in LegalDocumentText.subheadings -> blocks += LegalBlock.Subheading(line)
            else -> {
                val last = blocks.lastOrNull()
                // A prose line directly under another continues that paragraph; a blank line starts a new one.
                if (!lastWasBlank && last is LegalBlock.Paragraph) {
                    // Continuation lines are joined with a newline, not a space, so the source's
                    // own line breaks survive inside one paragraph.
                    blocks[blocks.lastIndex] = LegalBlock.Paragraph("${last.text}\n$line")
                } else {
                    blocks += LegalBlock.Paragraph(line)
                }
            }
        }
        lastWasBlank = blank
    }
    return blocks
}

/** Adjusts line-breaking characters in [text] so words that belong together don't part across a wrap. */
private fun typeset(text: String): String {
    // A hyphen between letters becomes a non-breaking hyphen.
    val hyphenIntact = text.replace(Regex("(?<=\\p{L})-(?=\\p{L})"), "\u2011")
    // A "/" after whitespace and before a letter is joined to the word that follows it.
    val slashBound = hyphenIntact.replace(Regex("(?<=\\s)/(?=\\p{L})"), "/\u2060")
    // A non-breaking space before the final word keeps it from wrapping onto a line alone.
    return slashBound.replace(Regex(" (?=\\S+$)"), "\u00A0")
}
