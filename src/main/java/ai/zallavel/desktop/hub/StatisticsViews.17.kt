package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// Body of one rename-history row: a hoverable background, the media type badge, the renamed
// and original file names with tooltips, the relative date, and an optional divider below.
@Composable
private fun RenameHistoryRowContent(
    interaction: MutableInteractionSource,
    background: State<Color>,
    drawsDividerBelow: Boolean,
    colors: MacPalette,
    entry: LocalRenameHistoryEntry,
) {
    // Reading background.value here means this row recomposes whenever that color state changes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background.value)
            .hoverable(interaction),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = MacTokens.Spacing.base,
                    vertical = MacTokens.Spacing.sm,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
        ) {
            MediaTypeBadge(entry.mediaType)

            // The weight takes whatever width remains after the badge and the date, so long names
            // are cut off with an ellipsis while the date, which never wraps, keeps its full
            // width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            ) {
                // Each name is clipped to one line, so its tooltip is the only place the full name
                // can be read.
                HelpTooltip(text = entry.renamedFileName) {
                    Text(
                        entry.renamedFileName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = HubSheetType.bodyEmphasis,
                        color = colors.primaryText,
                    )
                }
                HelpTooltip(text = entry.originalFileName) {
                    Text(
                        entry.originalFileName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = HubSheetType.body,
                        color = colors.primaryText.copy(alpha = 0.7f),
                    )
                }
            }

            // This spacer adds to the mdPlus gap from spacedBy, so the date sits further from the
            // names than the other items do.
            Spacer(Modifier.width(MacTokens.Spacing.sm))
            Text(
                relativeDate(entry.date),
                style = HubSheetType.caption,
                color = colors.primaryText.copy(alpha = 0.7f),
                softWrap = false,
                maxLines = 1,
            )
        }

        if (drawsDividerBelow) {
            // The divider is indented by the same base inset as the row content. It sits outside
            // the Row, so it draws beneath the whole row.
            Box(
                modifier = Modifier
                    .padding(start = MacTokens.Spacing.base)
                    .fillMaxWidth()
                    .height(MacTokens.Border.thin)
                    .background(HubSheetColors.subtleBorder(colors))
                    .semantics {
                        contentDescription = "Row divider"
                    },
            )
        }
    }
}
