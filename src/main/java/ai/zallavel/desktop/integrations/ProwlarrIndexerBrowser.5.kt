package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card with the button that adds all recommended sources not yet added,
// followed by a note on what counts as recommended. Hidden while loading or on error.
@Composable
private fun ExpressActionBar(
    viewModel: ProwlarrIndexerBrowserViewModel,
    scope: CoroutineScope,
) {
    if (viewModel.isLoading || viewModel.loadError != null) return
    val c = Mac.colors
    // Read once so the count label and the enabled check come from the same list in this
    // composition.
    val visible = viewModel.recommendedNotAdded
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(c.cardBackground)
                .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is null when nothing is left to add, so "(0)" is never passed. The button
            // is enabled only while bulkAddState is Idle, so a second bulk add cannot start until
            // the current one is done.
            AddRecommendedButton(
                countText = if (visible.isNotEmpty()) "(${visible.size})" else null,
                enabled = visible.isNotEmpty() && viewModel.bulkAddState == BulkAddState.Idle,
                onClick = { scope.launch { addAllRecommended(viewModel) } },
            )
            // Takes the leftover width so the button keeps its natural size at the start of the
            // row.
            Spacer(Modifier.weight(1f))
        }
        Text(
            text = "Recommended: public, torrent-based sources with Movies or TV categories " +
                "in English.",
            color = c.tertiaryText,
            style = MacType.callout,
        )
    }
}
