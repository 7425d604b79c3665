package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

// Two-option segmented picker; a pill slides under the selected sync mode.
@Composable
private fun TrashSyncModePicker(mode: SyncMode, onSelect: (SyncMode) -> Unit) {
    val colors = Mac.colors
    // The pill is half the track wide, so an offset of half the track puts it over the second
    // segment. For example, a 200dp track means a 100dp pill at 0dp for One-way or 100dp for
    // Two-way.
    val indicatorOffset = animateDpAsState(
        targetValue = if (mode == SyncMode.TWO_WAY) WizardTokens.pickerSmall / 2 else 0.dp,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f),
    )
    // Setting min and max to the same value pins the track to the stepper button height.
    Box(
        modifier = Modifier
            .width(WizardTokens.pickerSmall)
            .heightIn(min = MacTokens.Stepper.regularButtonHeight, max = MacTokens.Stepper.regularButtonHeight)
            .clip(CircleShape)
            .background(colors.pickerTrack)
            .semantics { pickerSemantics(mode) },
    ) {
        // The pill is drawn before the Row so the labels paint over it.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset.value)
                .width(WizardTokens.pickerSmall / 2)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(colors.accentFill),
        )
        Row(modifier = Modifier.fillMaxSize()) {
            // The order must match the offset: ONE_WAY sits at 0, TWO_WAY at half. The half-width
            // pill and equal weights assume exactly two options.
            listOf(SyncMode.ONE_WAY to "One-way", SyncMode.TWO_WAY to "Two-way").forEach { (option, label) ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(interactionSource = null, indication = null, role = Role.Button) { onSelect(option) }
                        .semantics { optionSemantics(mode, option) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label sits on the accent pill, so it uses onFill.
                    Text(
                        text = label,
                        color = if (mode == option) colors.onFill else colors.ink(.60f),
                        style = MacType.body,
                    )
                }
            }
        }
    }
}

private fun SemanticsPropertyReceiver.pickerSemantics(mode: SyncMode) {
    role = Role.RadioButton
    // Any mode other than TWO_WAY is announced as One-way.
    stateDescription = if (mode == SyncMode.TWO_WAY) "Two-way" else "One-way"
    contentDescription = "Sync mode"
}

private fun SemanticsPropertyReceiver.optionSemantics(mode: SyncMode, option: SyncMode) {
    role = Role.RadioButton
    selected = mode == option
    // Any option other than ONE_WAY is announced as Two-way.
    contentDescription = when (option) {
        SyncMode.ONE_WAY -> "One-way"
        else -> "Two-way"
    }
}
