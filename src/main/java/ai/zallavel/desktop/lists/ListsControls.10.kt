package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Both slots run in RowScope, so callers can use weight or align on their own children.
 */
@Composable
fun ListsFormFooter(
    leading: @Composable RowScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // Footer: full-width divider at top, then leading slot + Spacer + actions.
    androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth()) {
        ListsDivider()
        // Top padding keeps the row sm clear of the divider.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            leading()
            // The weighted Spacer takes all leftover width, so actions stay at the trailing edge.
            // spacedBy still puts an md gap on each side of the Spacer.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}

@Composable
fun ListsDivider(modifier: Modifier = Modifier) {
    androidx.compose.material3.HorizontalDivider(
        modifier = modifier,
        thickness = MacTokens.Border.thin,
        color = Mac.colors.cardBorder,
    )
}

@Composable
fun ListsFormHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MacType.callout,
        color = Mac.colors.secondaryText,
        modifier = modifier,
    )
}
