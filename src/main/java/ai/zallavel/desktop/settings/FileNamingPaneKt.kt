package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

// Row that displays one custom filename token with its edit and delete buttons.
@Composable
private fun CustomTokenRow(token: CustomFilenameToken, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Clip comes before background so the overlay fills a pill shape, and padding comes after
        // so it sits inside the pill. Long token text is ellipsized to one line.
        Text(
            text = token.text,
            style = MacType.bodyMedium,
            color = colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(CircleShape)
                .background(NamingFoldersColors.mediumOverlay(colors))
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xsPlus),
        )
        // The weighted spacer takes all leftover width, pushing both buttons to the row's end;
        // spacedBy still adds a gap on each side of it.
        Spacer(Modifier.weight(1f))
        // Including the token text lets screen readers tell each row's buttons apart.
        IconSolidButton(glyph = FoldersGlyphs.pencil, contentDescription = "Edit ${token.text}", onClick = onEdit)
        IconSolidButton(glyph = MacGlyphs.trash, contentDescription = "Delete ${token.text}", destructive = true, onClick = onDelete)
    }
}
