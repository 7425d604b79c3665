package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.settings.SettingsCard
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

/**
 * Filter groups, sort and the Discover and auto-request toggles for one list; the toggles write
 * straight to the editor.
 */
@Composable
private fun FiltersCard(editor: CuratedListEditor, holder: ListEditorHolder) {
    val colors = MacColors.palette()
    SettingsCard {
        CardHeading(
            "Filters",
            // Only offered while something is still addable: once every filter
            // kind is on the list there is nothing left to add.
            accessory = if (editor.addableKinds.isNotEmpty()) {
                { FilterAddMenu(editor) }
            } else {
                null
            },
        )
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            // Both notes can show together: an empty list under All titles gets the empty hint and
            // the hidden-filters note.
            if (editor.shownKinds.isEmpty()) {
                Text(
                    "No filters yet, so every ${editor.mediaType.noun} matches. " +
                        "Add one to narrow the list.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            }
            // Shown whenever the media type is All, whether or not any filters are present.
            if (editor.mediaType == CuratedMediaType.ALL) {
                Text(
                    "Filters for only movies or only shows are hidden for All titles.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                // Dividers go only between groups, so one group has none and three groups have
                // two.
                editor.shownKinds.forEachIndexed { index, kind ->
                    if (index > 0) CardDivider()
                    // Report where each filter group is laid out to the holder.
                    Box(Modifier.onGloballyPositioned { holder.groupTops[kind] = it.positionInParent().y.toInt() }) {
                        FilterGroup(kind, editor)
                    }
                }
            }
            // Errors for every shown kind except the one currently open.
            editor.shownKinds.filter { it != editor.openKind }.forEach { kind ->
                editor.error(CuratedEditorTarget.Filter(kind))?.let {
                    // The kind's label is prefixed because these messages are listed together
                    // below all groups, not beside the group they belong to.
                    ListsFieldError("${kind.label}: $it")
                }
            }
            CardDivider()
            SortRow(editor)
            ListsFieldError(editor.error(CuratedEditorTarget.Sort))
            CardDivider()
            ai.zallavel.desktop.settings.OrgoToggleRow(
                checked = editor.pinToDiscover,
                onCheckedChange = { editor.pinToDiscover = it },
                label = {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    ) {
                        Text("Show in Discover", color = colors.primaryText, style = MacType.body)
                        Text(
                            "A pinned list appears in Discover and on its own page.",
                            color = colors.secondaryText,
                            style = MacType.footnote,
                        )
                    }
                },
            )
            CardDivider()
            // Read once so the enabled state, the help text and its colour all agree: null means
            // auto-request is allowed, otherwise the reason is shown in place of the usual
            // description and the toggle is disabled.
            val autoReason = editor.autoRequestUnavailableReason
            ai.zallavel.desktop.settings.OrgoToggleRow(
                checked = editor.autoRequest,
                onCheckedChange = { editor.autoRequest = it },
                enabled = autoReason == null,
                label = {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    ) {
                        Text("Request new titles automatically", color = colors.primaryText, style = MacType.body)
                        Text(
                            autoReason
                                ?: "When a title is added, it is requested for download to your library.",
                            color = if (autoReason == null) colors.secondaryText else colors.tertiaryText,
                            style = MacType.footnote,
                        )
                    }
                },
            )
        }
    }
}
