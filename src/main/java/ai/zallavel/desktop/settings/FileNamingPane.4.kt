package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// The live template preview: a row with a file glyph, a caption and the sample file name.
@Composable
private fun LiveTemplatePreview(previewName: String, modifier: Modifier = Modifier) {
    val c = Mac.colors
    // The extension is appended here so the visible text and the spoken description match.
    val preview = "$previewName.mkv"
    // Merging descendants makes the glyph and both texts one accessibility node, read out as the
    // single description instead of three pieces.
    Row(
        modifier.semantics(mergeDescendants = true) { contentDescription = "Preview: $preview" },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(MacGlyphs.docText, size = MacTokens.IconSize.xsPlus, tint = c.secondaryText)
        Text("Preview:", style = MacType.caption.copy(fontWeight = FontWeight.Bold), color = c.secondaryText)
        // Middle ellipsis keeps both the name's start and the ".mkv" extension visible when the
        // name is too wide for one line.
        Text(preview, style = MacType.monoCaption, color = c.primaryText, maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis)
    }
}

/**
 * The sample value the renderer is fed when the op field is empty — the compact operation token a
 * shipped preset actually resolves `{op}` to, so the unfiltered preview is concrete (e.g.
 * `Proxy`, `MezzSolid`) and not a word that appears nowhere else in the UI. Not the op’s full
 * display label (which may wrap to two lines); the user can type any label over it to see that.
 */
internal fun sampleOpPreview(op: Operation, displayNameFor: (String) -> String): String {
    // displayNameFor is given the slug, not the raw op id.
    val slug = slugForOp(op.id)
    return displayNameFor(slug) ?: slug ?: op.id
}
