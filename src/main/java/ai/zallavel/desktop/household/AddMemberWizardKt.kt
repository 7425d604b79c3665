package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
private fun ConfirmationStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    StepColumn(
        HubGlyphs.checkmarkSealFill,
        MacColors.systemGreen,
        "Ready to Add Member",
        null,
    ) {
        SummaryRow(HomeLegacyGlyphs.PersonCropCircle, "Name", wizard.name)
        SummaryRow(
            Icons.Rounded.Bolt,
            "AI Capability",
            if (wizard.aiCapability) "Enabled" else "Disabled",
        )
        // With two selected platforms titled A and B this reads "2 platforms (A, B)".
        SummaryRow(
            Icons.Rounded.Devices,
            "Platform",
            "${wizard.deviceListing.selectedPlatforms.size} platforms " +
                "(${wizard.deviceListing.selectedPlatforms.joinToString(", ") { it.title }})",
        )
        // The when has no else branch, so adding a new DeviceRole subtype stops this from
        // compiling until it gets a label here.
        SummaryRow(
            HubGlyphs.keyFill,
            "Device Role",
            when (wizard.deviceListing.deviceRole) {
                is DeviceRole.Operator -> "Operator"
                is DeviceRole.Spectator -> "Spectator"
            },
        )
        // Provider and model are listed only when AI capability is on; with it off, this row is
        // left out even though the wizard still holds a provider and model.
        if (wizard.aiCapability) {
            SummaryRow(
                MacGlyphs.bolt,
                "Primary Provider",
                "${wizard.primaryProvider.displayName} / ${wizard.primaryModel.displayName}",
            )
        }
    }
}
