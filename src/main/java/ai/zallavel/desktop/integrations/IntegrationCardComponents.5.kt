package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

/**
 * Single-line title with an optional single-line caption beneath it, both
 * middle-ellipsized when too long.
 */
@Composable
fun IntegrationIdentBlock(
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    titleIsMonospace: Boolean = false,
) {
    val c = Mac.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        horizontalAlignment = Alignment.Start,
    ) {
        // MiddleEllipsis keeps both the start and the end of a long title visible, which suits
        // monospace identifiers. softWrap false keeps the text on one line for the ellipsis.
        Text(
            text = title,
            color = c.primaryText,
            style = if (titleIsMonospace) MacType.mono else MacType.bodySemibold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.MiddleEllipsis,
        )
        // A null subtitle emits no second Text, so no xxs gap is added below the title.
        subtitle?.let {
            Text(
                text = it,
                color = c.secondaryText,
                style = MacType.caption,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.MiddleEllipsis,
            )
        }
    }
}

/**
 * The circular initials glyph: the given [initials] centered on an elevated
 * card-background circle.
 */
@Composable
fun IntegrationAvatar(initials: String) {
    val c = Mac.colors
    // Clip comes before background so the fill is painted inside the circle; with the order
    // reversed, the square background would show around the clip.
    Box(
        modifier =
            Modifier
                .size(IntegrationTokens.Size.avatar)
                .clip(CircleShape)
                .background(c.cardBackgroundElevated),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = c.secondaryText,
            style = MacType.captionSemibold,
        )
    }
}
