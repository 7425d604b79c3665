package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.ListsType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign

// ── Stepper ─────────────────────────────────────────────────────
/** Capsule with a decrement button, the centred value and an increment button. */
@Composable
fun ListsStepper(
    value: String,
    decrementLabel: String,
    incrementLabel: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean,
    canIncrement: Boolean,
) {
    val colors = Mac.colors
    // Clipping comes before the background so the fill is cut to the circle; the border uses the
    // same shape so its outline matches.
    Row(
        Modifier
            .clip(CircleShape)
            .background(colors.cardBackgroundElevated)
            .border(MacTokens.Border.thin, colors.capsuleBorder, CircleShape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller decides whether each button may act; nothing here checks the value against a
        // range.
        StepButton(colors, MacGlyphs.minus, decrementLabel, canDecrement, onDecrement)
        // The minimum width keeps the capsule from shrinking for short values, and one line stops
        // long values from wrapping.
        Text(
            value,
            Modifier.widthIn(min = MacTokens.Stepper.regularValueMinWidth),
            color = colors.primaryText,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = ListsType.digits,
        )
        StepButton(colors, MacGlyphs.plus, incrementLabel, canIncrement, onIncrement)
    }
}
