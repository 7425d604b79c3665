package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Header row of a household pane: an avatar or glyph, the name, and the chips.
@Composable
private fun PaneHeader(
    pane: PaneContext,
    glyphName: String?,
    isMe: Boolean,
    name: String,
    editable: Boolean,
    chips: @Composable () -> Unit,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.padding(bottom = MacTokens.Spacing.base),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is a picker only when the pane is editable; otherwise a
        // read-only glyph circle is shown.
        if (editable) {
            // A household without its own id falls back to the model's userId, so picks are then
            // reported under that id. With no glyph name, the picker shows "person.fill".
            val householdId = pane.household.householdId ?: pane.state.model.userId
            // Key the callback on the pane and the household id, not the
            // household object.
            IconPickerAvatar(
                systemName = glyphName ?: "person.fill",
                avatarSize = HouseholdTokens.avatar,
                glyphSize = MacTokens.IconSize.md,
                onPick = remember(pane, householdId) {
                    { chosen -> pane.onAvatarPicked(householdId, chosen) }
                },
            )
        } else {
            // Only the current user's pane gets the accent fill with the onFill tint. Every other
            // read-only pane uses the muted overlay and tertiary text.
            GlyphCircle(
                glyph = HouseholdGlyphs.icon(glyphName),
                avatarSize = HouseholdTokens.avatar,
                glyphSize = MacTokens.IconSize.md,
                bg = if (isMe) colors.accent else colors.lightOverlay,
                tint = if (isMe) colors.onFill else colors.tertiaryText,
            )
        }
        // Weight 1f gives the name and chips all the width left after the avatar and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        ) {
            // Single-line name above the row of chips.
            OneLine(name, font = MacType.cardTitle, color = colors.primaryText)
            // Top alignment keeps chips of different heights level along their top edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                verticalAlignment = Alignment.Top,
            ) { chips() }
        }
    }
}
