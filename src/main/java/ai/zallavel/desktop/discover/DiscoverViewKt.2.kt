package ai.zallavel.desktop.discover

import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The approximate height the row's content occupies, used to size a horizontal shelf against its vertical budget.
private fun HorizontalShelfState.stageContentHeight(): Dp = when (this) {
    is HorizontalShelfState.Ready -> DiscoverTokens.PosterCard.height + LibraryTokens.Spacing.xxxl
    // This gives Loading the same height as Ready, so the shelf does not change height when
    // content replaces the spinner. Other states fall back to 120.dp.
    HorizontalShelfState.Loading -> DiscoverTokens.PosterCard.height + LibraryTokens.Spacing.xxxl
    else -> 120.dp
}

// Clamp a shelf's natural content height to the given cap.
private fun shelfHeight(natural: Dp, cap: Dp): Dp = if (natural < cap) natural else cap

// Pairs a container width with a shelf's cap-clamped height.
private data class WidthAwareHeight(val width: Dp, val height: Dp)

// The centered in-progress spinner shown while a horizontally scrolling shelf first loads.
@Composable
private fun ShelfLoading(minHeight: Dp = DiscoverTokens.PosterCard.height + LibraryTokens.Spacing.xxxl) {
    /**
     * The box has a fixed height rather than wrapping the spinner. Its default matches the Loading
     * height in stageContentHeight, so it fills the space the shelf reserves.
     */
    Box(modifier = Modifier.fillMaxWidth().height(minHeight), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            color = DiscoverColors.textTertiary(Mac.colors),
            modifier = Modifier.size(MacTokens.IconSize.xl),
            strokeWidth = 2.dp,
        )
    }
}

// The "<status> <year>" label, or just the status when no year is known.
@Composable
private fun IncompatibleYearLabel(status: String, year: Int?) {
    // With status "Incompatible" and year 2019, the label is "Incompatible 2019". A null year
    // gives just "Incompatible", with no trailing space.
    val label = if (year != null) "$status $year" else status
    Text(
        text = label,
        color = DiscoverColors.textTertiary(Mac.colors),
        style = MacType.headline,
    )
}
