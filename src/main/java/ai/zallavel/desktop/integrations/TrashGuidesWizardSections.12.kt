package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// A row that lays out a title and description beside a control.
@Composable
private fun TrashControlRow(title: String, description: String, control: @Composable () -> Unit) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the control leaves over, so long
        // descriptions wrap instead of pushing the control out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text(
                text = title,
                color = colors.primaryText,
                style = MacType.calloutMedium,
            )
            Text(
                text = description,
                color = colors.secondaryText,
                style = MacType.caption,
            )
        }
        // Placed last, the control sits at the trailing edge at its own measured size, centred
        // against both text lines.
        control()
    }
}
