package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

/**
 * Row for one indexer schema entry: its name, protocol and privacy badges, categories,
 * language, error text and the add, adding or added control.
 */
@Composable
fun IndexerSchemaRow(
    item: IndexerSchemaItem,
    isAdded: Boolean,
    isAdding: Boolean,
    isRecentlyAdded: Boolean,
    error: String?,
    onAdd: () -> Unit,
) {
    val p = Mac.colors
    val accent = p.iconSuccess
    // Recently added takes priority over added, so a just-added row keeps the accent tint until
    // isRecentlyAdded clears.
    val fill =
        if (isRecentlyAdded) {
            accent.copy(alpha = 0.1f)
        } else if (isAdded) {
            p.wash(0.02f)
        } else {
            p.cardBackgroundElevated
        }
    val motion = tween<Color>(durationMillis = 300, easing = FastOutSlowInEasing)
    // Fill changes fade over 300 ms instead of snapping.
    val animatedFill by animateColorAsState(targetValue = fill, animationSpec = motion)
    // Already added rows are dimmed, except while they still show the recently-added tint.
    val rowAlpha by animateFloatAsState(
        targetValue = if (isAdded && !isRecentlyAdded) 0.6f else 1f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
    )
    // Clip comes before background so the fill gets rounded corners, and padding comes after it so
    // the fill reaches the row edges. Alpha dims the whole row, including the trailing control.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(rowAlpha)
                .clip(RoundedCornerShape(MacTokens.Corner.sm))
                .background(animatedFill)
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This column takes the width left after the trailing control, which keeps its natural
        // size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            // Headline: name plus protocol and privacy badges.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the badges
                // stay visible, without stretching a short name and pushing the badges right.
                Text(
                    text = item.name,
                    style = MacType.bodySemibold,
                    color = p.primaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Any protocolType other than "torrent" gets the cyan badge.
                Badge(
                    item.protocolLabel,
                    signal(p, if (item.protocolType == "torrent") SignalHue.Orange else SignalHue.Cyan),
                )
                // Any privacy value other than "public" gets the yellow badge, including an empty
                // one.
                Badge(
                    item.privacyLabel,
                    signal(p, if (item.privacy == "public") SignalHue.Green else SignalHue.Yellow),
                )
            }
            // Optional one-line description.
            if (item.descriptionText.isNotEmpty()) {
                Text(
                    text = item.descriptionText,
                    style = MacType.caption,
                    color = p.tertiaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Category + language capsules.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At most four categories are shown; the rest are dropped with no overflow marker.
                item.categoryNames.take(4).forEach { cat ->
                    Capsule(cat, ink = p.ink(0.6f), fill = p.wash(0.08f))
                }
                if (item.language.isNotEmpty()) {
                    Capsule(item.language, ink = p.ink(0.5f), fill = p.wash(0.05f))
                }
            }
            // Per-item failure.
            if (error != null) {
                // The error row can appear in any state, including beside the added checkmark.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.xs, p.errorText)
                    Text(
                        text = error,
                        style = MacType.subheadline,
                        color = p.errorText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        when {
            // Order matters here: isAdding is checked first, so the spinner shows even when
            // isAdded is already true. Only the final branch is clickable, so onAdd cannot fire
            // while an add is running or after the item is added.
            isAdding -> Spinner(BrowserTokens.spinnerSmall)
            isAdded -> {
                CircleFillGlyph(MacGlyphs.checkmark, MacTokens.IconSize.base, getSuccessText(p))
            }
            else -> {
                // Circular add button.
                Box(
                    modifier =
                        Modifier
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClick = onAdd)
                            .semantics { contentDescription = "Add ${item.name}" },
                ) {
                    CircleFillGlyph(MacGlyphs.plus, MacTokens.IconSize.base, getLink(p))
                }
            }
        }
    }
}
