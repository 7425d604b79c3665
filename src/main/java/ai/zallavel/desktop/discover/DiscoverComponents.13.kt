package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Records a chip's bounds, relative to its parent, in [bounds] under its [index]. */
private fun Modifier.recordChipBounds(bounds: SnapshotStateMap<Int, Rect>, index: Int): Modifier =
    onGloballyPositioned { coords ->
        val pos = coords.positionInParent()
        // Right and bottom are the position plus the measured size. A chip at x = 40 with width 80
        // spans 40 to 120. The entry is overwritten on every placement, so the map follows the
        // latest layout.
        bounds[index] = Rect(pos.x, pos.y, pos.x + coords.size.width, pos.y + coords.size.height)
    }

/** Offset for the selection indicator, tracking the animated slide position. */
private fun Modifier.chipOffset(
    target: Rect,
    xDelegate: State<Float>,
    density: Density,
): Modifier = offset { IntOffset(slidingChipX(xDelegate).roundToInt(), target.top.roundToInt()) }

// --- Accessibility ----------------------------------------------------------

/** Accessibility: selected state and the chip's label. */
private fun SemanticsPropertyReceiver.chipSemantics(isSelected: Boolean, label: String) {
    selected = isSelected
    contentDescription = label
}

/** Accessibility: marks the section title as a heading. */
private fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

/** Forwards the chosen region, then notifies [onChange] if one is given. */
internal fun selectRegion(
    onSelect: (DiscoverRegion) -> Unit,
    onChange: (() -> Unit)?,
    region: DiscoverRegion,
) {
    // The region is forwarded before onChange runs, so onChange sees the new selection. A null
    // onChange is skipped.
    onSelect(region)
    onChange?.invoke()
}

/** Decorative element of the search field; hidden from accessibility. */
private fun SemanticsPropertyReceiver.hideFromA11y() {
    hideFromAccessibility()
}

/** Accessibility: the field reports its placeholder, not only the visual hint. */
private fun SemanticsPropertyReceiver.setPlaceholderDescription(placeholder: String) {
    contentDescription = placeholder
}

/** One line: newlines and carriage returns flatten to spaces before it reaches [onTextChange]. */
internal fun normalizeSearchText(onTextChange: (String) -> Unit, s: String) {
    // Each newline and carriage return becomes one space, so "a\r\nb" becomes "a  b" with two
    // spaces and the length stays the same. A string with neither character is passed through as
    // is.
    onTextChange(if (s.any { it == '\n' || it == '\r' }) s.map { if (it == '\n' || it == '\r') ' ' else it }.joinToString("") else s)
}

/** Draws the single-line placeholder while the text is empty, beneath the bare field. */
@Composable
private fun searchFieldContent(
    text: String,
    colors: MacPalette,
    placeholder: String,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // Any character hides the placeholder, even a single space.
        if (text.isEmpty()) {
            Text(
                text = placeholder,
                color = HubSheetColors.placeholder(colors),
                maxLines = 1,
                style = HubSheetType.title3,
            )
        }

        // The field is drawn after the placeholder so it sits on top. Both start at the same
        // CenterStart origin.
        inner()
    }
}

/** Accessibility: names the clear control. */
private fun SemanticsPropertyReceiver.setClearSearchDescription() {
    contentDescription = "Clear search"
}

/** Accessibility: the poster card reports its label. */
private fun setPosterDescription(label: String, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = label }

private fun emptySemantics(clearAndSetSemantics: SemanticsPropertyReceiver) {}

private fun ignoreFlag(value: Boolean) {}

private fun ignoreInfoFlag(value: Boolean) {}

/**
 * This reports on every layout pass, so a title that fits again reports false.
 */
private fun reportTitleOverflow(onTitleCut: (Boolean) -> Unit, result: TextLayoutResult) { onTitleCut(result.hasVisualOverflow) }

// --- A11y ---

private fun hideFromAccessibilityInfo(semantics: SemanticsPropertyReceiver) { semantics.hideFromAccessibility() }
