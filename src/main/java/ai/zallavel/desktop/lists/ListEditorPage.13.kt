package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import java.text.NumberFormat

@Composable
private fun PreviewCard(st: CuratedListEditor.State, editor: CuratedListEditor, h: ListEditorHolder) {
    val colors = MacPalette.colors
    // Decoded once and kept across recomposition and saved state; a later change to h.operatorText
    // is not re-read here without a key.
    val set = rememberSaveable { SetKeys.decode(h.operatorText) }
    val blocked = set.isBlocked
    val results = st.previewLeaves

    // Preview controls: the loading spinner, the "Show All" link and the
    // paging buttons, which step through the results 4 at a time.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        if (st.isPreviewLoading) {
            Box(modifier = Modifier.semantics { previewCardSemantics(this) }) {
                Spinner()
            }
        }
        val count = editor.previewListCount
        // Show All needs all three: more results exist, the set is not blocked, and a count is
        // known. The count uses locale grouping, so 12345 shows as "12,345" in a US locale.
        if (editor.previewHasMore && !blocked && count != null) {
            Text(
                "Show All ${NumberFormat.getIntegerInstance().format(count)}",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = h::showFullList,
                ),
                color = ListsColors.accentInk(colors),
                style = MacType.cardTitle,
            )
        }
        // Four or fewer results fit on one page, so paging buttons appear only beyond that.
        if (results.size > 4) {
            PageButton(
                glyph = MacGlyphs.chevronLeft,
                label = "Earlier titles",
                enabled = h.previewIndex > 0,
                onClick = { h.previewIndex = (h.previewIndex - 4).coerceAtLeast(0) },
            )
            // With 10 results, index 4 steps to 8; at 8, 8 + 4 ≥ 10 disables it. The clamp keeps
            // the index within the list.
            PageButton(
                glyph = MacGlyphs.chevronRight,
                label = "Later titles",
                enabled = h.previewIndex + 4 < results.size,
                onClick = {
                    h.previewIndex = (h.previewIndex + 4).coerceAtMost(results.size - 1)
                },
            )
        }
    }

}
