package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// A bordered, rounded card whose content is laid out in a column.
@Composable
fun IntegrationCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Modifier order matters here. The caller's modifier wraps everything. Clip comes before
    // background so the fill keeps the rounded corners, and the border reuses the same shape.
    // Padding comes last so the content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.base, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Small label chip. */
@Composable
internal fun IntegrationChip(
    text: String,
    fg: Color,
    bg: Color,
    mono: Boolean = false,
) {
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Clip comes before background so the chip colour is rounded. The padding follows so that
    // colour also fills the space around the text.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = fg,
            style = if (mono) Mac.type.monoLabel else Mac.type.labelSmall,
        )
    }
}
