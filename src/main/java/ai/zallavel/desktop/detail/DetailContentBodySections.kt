package ai.zallavel.desktop.detail

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type
private val Layout = DetailTokens.Layout

/** Minimum height of a tappable row or button. */
val minHitHeight: Dp = MacTokens.Chrome.inlineCloseDiameter

/** Extra space around a tappable control. */
val hitSlop: Dp = MacTokens.Spacing.xs

private const val CAST_NAME_LINES = 3
private const val CAST_PART_LINES = 3
private const val HALF_TURN = 180f

/** Clickable without indication, with the button role. When [label] is given it is
 * exposed as the control's semantics text; [hint] becomes the click label. */
fun Modifier.plainButton(label: String? = null, onClick: () -> Unit): Modifier =
    plainButton(label, null, onClick)

/** [plainButton] on [modifier], for call sites that build the modifier chain elsewhere. */
@JvmName("plainButtonOn")
fun plainButton(modifier: Modifier, contentDescription: String?, onClick: () -> Unit): Modifier =
    modifier.plainButton(contentDescription, onClick)

fun Modifier.plainButton(label: String?, hint: String?, onClick: () -> Unit): Modifier {
    val clickable = Modifier.clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClickLabel = hint,
        role = Role.Button,
        onClick = onClick,
    )
    // The clickable is applied first and the label semantics are chained after it. With no label,
    // the control keeps only the button role and the click label.
    return then(if (label != null) clickable.semantics { text = AnnotatedString(label) } else clickable)
}

/**
 * Full-width horizontally scrolling container. Its leading fade turns on only once the scroll
 * offset exceeds the fade threshold.
 */
@Composable
fun FadingHorizontalScrollView(
    fadeWidth: Dp = Layout.fadeWidth,
    state: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit,
) {
    // Threshold converted to pixels at the current density. At density 2, a 10 dp threshold
    // becomes 20 px.
    val fadeThresholdPx = with(LocalDensity.current) { Layout.fadeThreshold.toPx() }
    // Only the lambda is remembered, so it reads the scroll position each time it is called, not
    // once at composition. A new lambda is made when the state or the density-derived threshold
    // changes.
    val canScrollLeading = remember(state, fadeThresholdPx) {
        { state.value > fadeThresholdPx }
    }
    // edgeFades comes before horizontalScroll, so it applies to the fixed viewport rather than to
    // the content that scrolls.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .edgeFades(fadeWidth, canScrollLeading)
            .horizontalScroll(state),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Lazy counterpart of [FadingHorizontalScrollView]: a horizontal [LazyRow] with edge fades. */
@Composable
fun FadingLazyRow(
    contentPadding: PaddingValues,
    spacing: Dp,
    fadeWidth: Dp = Layout.fadeWidth,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    val fadeThresholdPx = with(LocalDensity.current) { Layout.fadeThreshold.toPx() }
    // The leading fade shows once the row is scrolled past its first item or its
    // offset has crossed the fade threshold.
    val canScrollLeading = remember(state, fadeThresholdPx) {
        {
            state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > fadeThresholdPx
        }
    }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .edgeFades(fadeWidth, canScrollLeading),
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}
