package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        style = MacType.calloutSemibold,
        color = Mac.colors.ink(0.8f),
        modifier = Modifier.padding(
            start = MacTokens.Spacing.sm,
            end = MacTokens.Spacing.sm,
            top = MacTokens.Spacing.smPlus,
            bottom = MacTokens.Spacing.xs,
        ),
    )
}

@Composable
private fun RosterRow(
    selected: Boolean,
    glyph: ImageVector,
    isMe: Boolean,
    name: String,
    label: String,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // A selected row sits on the accent fill, so text and glyph switch to onFill. One ink value
    // keeps glyph and name matching.
    val ink = if (selected) colors.onFill else colors.ink()
    // Order matters: clip comes before background and clickable, so the fill and the press ripple
    // both follow the rounded corners. Padding comes last, so the fill and tap area cover the
    // padded space.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(if (selected) colors.accent else colors.accent.copy(alpha = 0f))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphCircle(
            icon = glyph,
            tileSize = HouseholdTokens.glyph,
            iconSize = MacTokens.IconSize.xsPlus,
            background = if (isMe) colors.accent.copy(alpha = 0.5f) else colors.wash(0.14f),
            contentColor = ink,
        )
        // Weight 1f gives the name all the width left after the glyph.
        OneLine(name, style = MacType.calloutMedium, color = ink, modifier = Modifier.weight(1f))
    }
}
