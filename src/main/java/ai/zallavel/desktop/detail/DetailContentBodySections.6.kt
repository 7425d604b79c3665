package ai.zallavel.desktop.detail

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type
/**
 * Keeps the button no shorter than the inline close control.
 */

// Full-width row holding a centered, bordered button with an arrow glyph and a label.
@Composable
internal fun LoadMoreButton(
	modifier: Modifier,
	onClick: () -> Unit,
) {
	// The caller's modifier goes on the full-width box, and the button stays its own size,
	// centered within it.
	Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
		val shape = RoundedCornerShape(MacTokens.Corner.base)
		// plainButton comes first so the whole padded, bordered area takes clicks, and heightIn
		// sits before padding so the minimum height includes the padding.
		Row(
			modifier =
				Modifier.plainButton(onClick = onClick)
					.heightIn(min = minHitHeight)
					.background(DC.cardBackground, shape)
					.clip(shape)
					.border(MacTokens.Border.thin, DC.cardBorder, shape)
					.padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.smPlus),
			horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Glyph and label share the accent ink.
			MacGlyph(
				DetailGlyphs.arrowDownCircle,
				size = DT.bodyIcon,
				tint = DC.accentInk,
			)
			BasicText(
				"Load More Reviews",
				style = DT.caption(FontWeight.Medium).copy(color = DC.accentInk),
			)
		}
	}
}
