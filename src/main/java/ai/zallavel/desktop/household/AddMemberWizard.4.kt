package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // The width cap comes before fillMaxWidth, so the field fills narrow windows but stops at the
    // field width on wide ones.
    Column(
        modifier = Modifier
            .widthIn(max = HouseholdTokens.field)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Text(
            text = label,
            color = Mac.colors.secondaryText,
            style = MacType.calloutMedium,
        )
        HouseholdTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            contentDescription = label,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** A short centered note under a step's content. */
@Composable
private fun CenteredNote(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        color = color,
        style = MacType.callout,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = HouseholdTokens.wizardColumn),
    )
}

/** A checkbox-style toggle row for the skippable steps. */
@Composable
private fun SkipChoice(
    checked: Boolean,
    label: String,
    onToggle: () -> Unit,
) {
    val c = Mac.colors
    // The whole row is the click target, so tapping either the glyph or the label fires onToggle.
    // The checkbox role tells accessibility services how to present it.
    Row(
        modifier =
            Modifier.clickable(
                role = Role.Checkbox,
                onClick = onToggle,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        // Checked shows a filled orange checkmark and unchecked an empty circle in tertiary text
        // colour, so the state is visible from both shape and colour.
        MacGlyph(
            glyph = if (checked) HubGlyphs.checkmarkCircleFill else HouseholdGlyphs.circle,
            size = MacTokens.IconSize.md,
            tint = if (checked) MacColors.systemOrange else c.tertiaryText,
        )
        Text(
            text = label,
            color = c.secondaryText,
            style = MacType.callout,
        )
    }
}
