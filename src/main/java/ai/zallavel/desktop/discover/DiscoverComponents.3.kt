package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun DiscoverChip(
    glyph: ImageVector,
    label: String,
    isSelected: Boolean,
    border: Color?,
    action: () -> Unit,
) {
    val colors = Mac.colors
    val bg =
        if (isSelected) {
            Color.White.copy(alpha = 0.15f)
        } else {
            Color.Transparent
        }
    // A null border falls back to the sheet stroke; `MediaTypeChip` passes the link colour only
    // when selected.
    val stroke = border ?: DiscoverColors.strongSheetStroke(colors)
    val tint = if (isSelected) colors.primaryText else colors.secondaryText
    Row(
        modifier =
            Modifier
                .height(30.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, stroke, CircleShape)
                .clickable { action() }
                .padding(horizontal = MacTokens.Spacing.mdPlus),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // No content description, because the label beside the icon already names the chip.
        Icon(glyph, null, tint = tint, modifier = Modifier.size(12.dp))
        Text(label, color = tint, style = MacType.calloutSemibold)
    }
}

@Composable
private fun <T> SlidingChips(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val shape = CircleShape
    val activeBar = colors.accent
    val strokeColor = DiscoverColors.strongSheetStroke(colors)

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color.White.copy(alpha = 0.05f))
                .border(1.dp, strokeColor, shape),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Selection is matched with equals, so a `selected` value absent from `options` highlights
        // nothing.
        options.forEach { (value, title) ->
            val isSelected = value == selected
            val textColor =
                if (isSelected) colors.primaryText else colors.secondaryText

            // Every option gets an equal share of the row, whatever its title length. A long title
            // is cut to one line with an ellipsis instead of widening its slot.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .clip(CircleShape)
                        .then(
                            if (isSelected) {
                                Modifier.background(activeBar)
                            } else {
                                Modifier
                            },
                        ).clickable { onSelect(value) }
                        // Accessibility: selected state and the chip's label.
                        .semantics { this.selected = isSelected; contentDescription = title }
                        .padding(vertical = MacTokens.Spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = title,
                    style = textStyle,
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun <T> DiscoverSectionHeader(
    title: String,
    options: List<Pair<T, String>>,
    selection: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = colors.primaryText,
            style = MacType.title3Semibold.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.semantics { heading() },
        )
        // Long option lists collapse into a picker, short ones show as chips
        if (options.size > 4) {
            // Chips split the row equally, so more than four would leave each too narrow for its
            // title. An empty list shows only the title.
            OrgoOptionPicker(options, selection, onSelect)
        } else if (options.isNotEmpty()) {
            SlidingChips(options, selection, onSelect, textStyle = MacType.calloutSemibold)
        }
        // Takes whatever width is left so the title and selector stay at the start of the row.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun DiscoverRegionPicker(
    selectedRegion: DiscoverRegion,
    onSelect: (DiscoverRegion) -> Unit,
    modifier: Modifier = Modifier,
    onChange: (() -> Unit)? = null,
) {
    SlidingChips(
        options = DiscoverRegion.entries.map { it to it.displayLabel },
        selected = selectedRegion,
        onSelect = { region ->
            onSelect(region)
            onChange?.invoke()
        },
        textStyle = MacType.bodySemibold,
        modifier = modifier,
    )
}

@Composable
fun MediaTypeChip(
    type: TMDbMediaType,
    isSelected: Boolean,
    action: () -> Unit,
) {
    val colors = Mac.colors
    DiscoverChip(
        glyph = DiscoverGlyphs.symbol(type.icon),
        label = type.displayName,
        isSelected = isSelected,
        border = if (isSelected) DiscoverColors.link(colors) else null,
        action = action,
    )
}
