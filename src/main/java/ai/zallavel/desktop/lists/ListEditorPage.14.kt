package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Content of the preview card: heading, status messages and the dimmed poster row.
@Composable
private fun ColumnScope.previewCardContent(
    showsHeadline: Boolean,
    editor: CuratedListEditor,
    st: CuratedListEditor.State,
    blocked: Boolean,
    colors: MacPalette,
    holder: ListEditorHolder,
    results: List<TMDBSearchResult>,
) {
    // Without a headline, the title falls back to "Preview" with the wider md spacing.
    val headline = if (showsHeadline) editor.previewHeadline else null
    CardHeading(
        title = headline ?: "Preview",
        spacing = if (headline != null) MacTokens.Spacing.xs else MacTokens.Spacing.md,
        accessory = { PreviewCardAccessory(st, editor, blocked, colors, holder, results) },
    )

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        val failure = st.previewFailure
        // Order matters: a failure outranks a blocked filter, and a blocked filter outranks a
        // finished preview. With none of these and no headline yet, the loading text shows.
        when {
            failure != null -> {
                OrgoInlineErrorRow(
                    title = "Couldn't load the preview",
                    reason = failure,
                )
                // Keyed on editor, so recompositions reuse the same click lambda until the editor
                // changes.
                val retryPreview = remember(editor) { { editor.schedulePreview(force = true) } }
                SolidButton(
                    "Try Again",
                    retryPreview,
                    size = SolidButtonSize.Compact,
                )
            }
            blocked ->
                Text(
                    "Fix the filter marked above to see what matches.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            editor.previewHeadline != null -> {
                editor.previewNote?.let {
                    Text(it, color = colors.tertiaryText, style = MacType.callout)
                }
                if (results.isEmpty()) {
                    Text(
                        "Nothing matches these filters. Remove one or widen it.",
                        color = colors.tertiaryText,
                        style = MacType.callout,
                    )
                }
            }
            else ->
                Text(
                    "Finding the titles that match\u2026",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
        }

        // Results stay on screen while a new preview loads or a filter is blocked, dimmed to 0.6
        // alpha over 150 ms. They are hidden only when the preview failed.
        if (results.isNotEmpty() && failure == null) {
            val stale = st.isPreviewLoading || blocked
            val dim by
                animateFloatAsState(
                    targetValue = if (stale) 0.6f else 1f,
                    animationSpec = tween(150),
                    label = "previewDim",
                )
            PosterRow(results, holder.previewIndex, modifier = Modifier.alpha(dim))
        }
    }
}

/**
 * The key joins media type and id, so two results sharing an id but not a media type still get
 * distinct lazy-list keys.
 */
private fun posterRowKey(it: TMDBSearchResult): Any = "${it.mediaType}-${it.id}"

private fun LazyListScope.posterRowItems(results: List<TMDBSearchResult>) {
    items(results, key = ::posterRowKey, itemContent = posterRowItemContent(results))
}

private fun pageButtonDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

@Composable
private fun pageButtonContent(
    onClick: () -> Unit,
    label: String,
    enabled: Boolean,
    glyph: ImageVector?,
) {
    // Rebuilt only when the label changes, so the semantics modifier keeps a stable lambda.
    val glyphDescription =
        remember(label) { { semantics: SemanticsPropertyReceiver -> pageButtonDescription(label, semantics) } }
    // The button has no text, only a glyph, so the semantics modifier supplies the label as its
    // content description.
    SolidButton(
        "",
        onClick,
        modifier = Modifier.size(ListsTokens.d28).semantics(properties = glyphDescription),
        enabled = enabled,
        size = SolidButtonSize.Compact,
        icon = glyph,
    )
}

@Composable
private fun fullListPageContent(editor: CuratedListEditor) {
    FullListContent(editor)
}
