package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import java.text.NumberFormat

@Composable
private fun ColumnScope.FilterPanelContent(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    canEdit: Boolean,
    name: (CuratedFilterKind, Int) -> String,
) {
    val colors = Mac.colors
    val st = editor.state.collectAsState().value

    // The controls scroll if they outgrow the panel; the match count stays below them.
    Box(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().padding(MacTokens.Spacing.base)) {
            if (canEdit) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    ListFilterEditor(kind, editor, editor.lookup, showsHeader = true)
                    ListsFieldError(editor.error(CuratedEditorTarget.Filter(kind)))
                }
            } else {
                ReadOnlyFilter(kind, editor.filter, name)
            }
        }
    }

    // The divider and count row appear only while editing; the read-only view shows the filter
    // alone.
    if (canEdit) {
        Box(Modifier.fillMaxWidth().height(MacTokens.Border.base).background(colors.primaryText.copy(alpha = 0.15f)))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MacTokens.Spacing.base, vertical = MacTokens.Spacing.smPlus),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner sits beside the text rather than replacing it.
            if (editor.state.collectAsState().value.isPreviewLoading) {
                Box(Modifier.semantics { filterPanelSemantics(this) }) { Spinner() }
            }
            Text(
                text = matchLine(editor),
                color = colors.secondaryText,
                maxLines = 1,
                style = MacType.calloutMedium,
            )
        }
    }
}
/**
 * Uses the default locale's grouping, so 12345 becomes "12,345" in an English locale.
 */
private fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

private fun matchLine(editor: CuratedListEditor): String {
    val st = editor.state.value
    val previewListCount = editor.previewListCount
    // Order matters: an exact count wins over everything else, and a blocked filter is checked
    // before loading so it never shows "Counting…" when nothing will be counted.
    return when {
        previewListCount != null -> {
            val n = previewListCount.toInt()
            // Singular only for exactly one; zero reads "0 titles match".
            if (n == 1) "1 title matches" else "${formatted(n)} titles match"
        }
        editor.previewIsBlocked -> "Fix this filter to see what matches"
        st.isPreviewLoading || !editor.previewIsCurrent -> "Counting…"
        // A sample preview holds only some of the matches, so this reports how many are shown
        // rather than claiming a total.
        st.preview?.isSample == true -> {
            val n = editor.previewResults.size
            if (n == 1) "Showing 1 title" else "Showing $n titles"
        }
        else -> editor.previewCountShort ?: "Counting…"
    }
}
