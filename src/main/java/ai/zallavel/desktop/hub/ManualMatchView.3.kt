package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

// The media kind picker: a two-segment control whose highlight slides between Movie and TV Show.
@Composable
private fun MediaKindPicker(selection: TMDBMediaKind, onSelect: (TMDBMediaKind) -> Unit) {
    val colors = Mac.colors
    val width = HubSheetTokens.Dimension.d180
    // Both segments and the highlight share this width, so their edges line up with the sliding
    // offset.
    val segW = width / 2
    // Any kind other than SERIES parks the highlight at zero, the left half, so only TV Show moves
    // it right. A damping ratio below 1 lets the spring overshoot slightly before settling.
    val offset by animateDpAsState(
        targetValue = if (selection == TMDBMediaKind.SERIES) segW else segW * 0,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f),
        label = "mediaKindHighlight",
    )
    Box(
        Modifier.size(width, HubSheetTokens.Dimension.d32)
            .background(HubSheetColors.pickerTrack(colors), CircleShape),
    ) {
        // Declared before the Row so it draws underneath the segment labels; it uses the same
        // width as each segment so it covers exactly one half.
        Box(
            Modifier.offset(x = offset)
                .width(segW)
                .fillMaxHeight()
                .background(HubSheetColors.pickerHighlight(colors), CircleShape),
        )
        Row(Modifier.fillMaxSize()) {
            MediaKindSegment(
                title = "Movie",
                isSelected = selection == TMDBMediaKind.MOVIE,
                width = segW,
                onClick = { onSelect(TMDBMediaKind.MOVIE) },
            )
            MediaKindSegment(
                title = "TV Show",
                isSelected = selection == TMDBMediaKind.SERIES,
                width = segW,
                onClick = { onSelect(TMDBMediaKind.SERIES) },
            )
        }
    }
}
