package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun DuplicateFilePolicyPicker(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MacTheme.colors
    val options = remember {
        listOf(
            DuplicateFileHandlingPolicy.SKIP to "Skip",
            DuplicateFileHandlingPolicy.RAISE_ERROR to "Raise error",
            DuplicateFileHandlingPolicy.OVERWRITE to "Overwrite",
        )
    }
    // When policy matches no option, indexOfFirst gives -1; it is coerced to 0, so the first
    // segment is highlighted and marked selected.
    val index = options.indexOfFirst { it.first == policy }.coerceAtLeast(0)
    BoxWithConstraints(
        modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(colors.controlFill)
            .padding(4.dp),
    ) {
        // Width after the 4dp padding, split evenly, e.g. 240dp gives 80dp segments, and index 2
        // slides the highlight to 160dp.
        val segment = maxWidth / options.size
        val x by animateDpAsState(
            targetValue = segment * index,
            animationSpec = tween(250),
        )
        // Sliding highlight behind the selected segment
        Box(
            Modifier
                .offset(x = x)
                .width(segment)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(colors.accentFill),
        )
        // Drawn after the highlight Box so the labels stack on top of it.
        Row(
            Modifier.fillMaxWidth().fillMaxHeight(),
        ) {
            options.forEachIndexed { i, (value, label) ->
                val isSelected = i == index
                // With indication set to null there is no ripple, so the sliding highlight is the
                // only press feedback.
                val interaction = remember { MutableInteractionSource() }
                // Keyed on onChange and value so the click lambda keeps its identity across
                // recompositions until either changes.
                val onSelected = remember(onChange, value) { { onChange(value) } }

                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Tab,
                            onClick = onSelected
                        )
                        .semantics {
                            // Paired with Role.Tab so accessibility services report which segment
                            // is chosen.
                            selected = isSelected
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (isSelected) colors.onFill else colors.ink(0.6f),
                        maxLines = 1,
                        style = MacType.body,
                    )
                }
            }
        }
    }
}

private inline fun movieSortPriorityCardSelect(feature: MovieSortFeature, dragging: MutableState<MovieSortFeature?>, it: Boolean) {
    // true marks this feature as the one being dragged; false clears it.
    dragging.value = if (it) feature else null
}

// Moves the feature one step in the given direction; false when it can't move.
private inline fun movieSortPriorityCardMove(
    current: MutableState<List<MovieSortFeature>>,
    feature: MovieSortFeature,
    onChange: (List<MovieSortFeature>) -> Unit,
    direction: Int,
): Boolean {
    // A feature not in the list gives index -1; on a null result the state is untouched and
    // onChange is not called.
    val moved = movedOne(current.value, current.value.indexOf(feature), direction) ?: return false
    // The local state is updated before onChange sees the new order.
    current.value = moved
    onChange(moved)
    return true
}
