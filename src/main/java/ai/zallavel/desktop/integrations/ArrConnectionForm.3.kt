package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * Final step of connecting a service: it asks whether to apply TRaSH Guides profiles before
 * saving. The Boolean passed to onSave is true to apply the profiles and false to save without
 * them.
 */
@Composable
fun TrashGuidesConnectStep(
    service: String,
    appliedItems: String,
    failure: ConnectionFailure?,
    isSaving: Boolean,
    showSuccess: Boolean,
    onBack: () -> Unit,
    onSave: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    // Buttons stay disabled while saving and while the success banner is shown
    val busy = isSaving || showSuccess

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text(
                "Apply TRaSH Guides Profiles?",
                color = colors.primaryText,
                style = MacType.body.copy(
                    fontSize = MacTokens.FontSize.title3,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.semantics { heading() },
            )
            Text("$service answered. One more choice before the connection is saved.", color = colors.secondaryText, style = MacType.callout)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(colors.cardBackground)
                .padding(MacTokens.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Text("Apply and Save sets up $appliedItems in your $service instance from TRaSH Guides.", color = colors.primaryText, style = MacType.body)
            Text(
                "This may override any custom quality profile configuration you have set up in $service. Save Without Profiles leaves $service as it is.",
                color = colors.secondaryText,
                style = MacType.callout,
            )
        }

        // The failure and success banners are independent, so both can be visible at once.
        FadeIn(failure != null) { failureContent(failure) }
        FadeIn(showSuccess) { SaveProgressBanner("Connection saved.") }

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            SettingsRowDivider()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back is also blocked while busy, so the form cannot be edited while a save
                // is running or after it has succeeded.
                SolidButton("Edit Connection", onClick = onBack, enabled = !busy)
                // remember keyed on onSave keeps the same click lambda across recompositions, and
                // builds a new one only when onSave itself changes.
                SolidButton("Save Without Profiles", onClick = remember(onSave) { { onSave(false) } }, enabled = !busy)
                IntegrationPrimaryButton(
                    if (isSaving) "Saving..." else "Apply and Save",
                    onClick = remember(onSave) { { onSave(true) } },
                    enabled = !busy,
                )
            }
        }
    }
}
