package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type
private val Layout = DetailTokens.Layout

@Composable
fun DetailCastSection(
    cast: List<CastMember>,
    onActorTapped: ((CastMember) -> Unit)? = null,
    rowState: LazyListState = rememberLazyListState(),
) {
    val gutter = Layout.gutter
    val nameStyle = DT.caption2(FontWeight.Medium).copy(color = DC.primaryText, textAlign = TextAlign.Center)
    val partStyle = DT.characterName().copy(color = DC.tertiaryText, textAlign = TextAlign.Center)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Size every card to its content: the widest single word of any name sets the column width
    // (within the layout's bounds), and the tallest name plus character part sets the height.
    val cards = remember(cast, nameStyle, partStyle, density) {
        with(density) {
            // Splitting on single spaces leaves empty strings where spaces repeat; those are
            // dropped so they never count as words. With no cast, the width falls back to the
            // minimum through coerceIn.
            val widestWord = cast.asSequence().flatMap { it.name.split(' ') }
                .filter { it.isNotEmpty() }
                .maxOfOrNull { measurer.measure(it, nameStyle, maxLines = 1).size.width } ?: 0
            // coerceIn throws if castColumnWidth rounds to more pixels than castColumnMaxWidth, so
            // the minimum must stay at or below the maximum.
            val columnPx = widestWord.coerceIn(
                Layout.castColumnWidth.roundToPx(),
                Layout.castColumnMaxWidth.roundToPx(),
            )
            val gapPx = MacTokens.Spacing.xsPlus.roundToPx()
            // When the character part measures zero height, no gap is added, so that card is only
            // as tall as its name.
            val tallest = cast.maxOfOrNull { member ->
                heightPx(measurer, columnPx, member.name, nameStyle, 3) +
                    heightPx(measurer, columnPx, TMDBText.displayPart(member.character), partStyle, 3)
                    .let { if (it > 0) gapPx + it else 0 }
            } ?: 0
            CastCards(columnPx.toDp(), tallest.toDp())
        }
    }
    // The profile sits inset within each card, so the row's side padding is the gutter less that
    // inset; the spacing between cards depends on the row's measured width.
    val inset = (cards.width - Layout.profileSize) / 2
    // Stays zero until the first layout pass reports a size, so the first spacing is computed from
    // zero width.
    var rowWidth by remember { mutableStateOf(0.dp) }
    Column(
        modifier = Modifier.onSizeChanged { rowWidth = with(density) { it.width.toDp() } },
        verticalArrangement = Arrangement.spacedBy(Layout.contentSpacing),
    ) {
        DetailSectionHeader("Cast", modifier = Modifier.padding(horizontal = gutter))
        FadingLazyRow(
            contentPadding = PaddingValues(horizontal = gutter - inset),
            castSpacing(rowWidth - (gutter - inset) * 2, cards.width, cast.size),
            state = rowState,
        ) {
            castRowItems(cast, cards, onActorTapped, nameStyle, partStyle)
        }
    }
}
