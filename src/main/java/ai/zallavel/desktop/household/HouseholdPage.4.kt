package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * Active-household identity card with the user's display name, plus a plain
 * hint that names show on added items. Renders nothing without a household id.
 */
@Composable
private fun IdentityCard(state: HouseholdPageState, household: HouseholdInfo) {
    val colors = Mac.colors
    // Returning before the remember calls means the edit state below is dropped whenever there is
    // no household id, and starts fresh once one appears.
    val householdId = household.householdId ?: return
    val myName = household.myName ?: ""
    // These remember calls take no key, so the edit state carries over if a different household is
    // passed in at the same position.
    var editing by remember { mutableStateOf(false) }
    var edited by remember { mutableStateOf("") }
    // Null means no name-conflict message; any text here is shown only while editing.
    var nameTaken by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        SettingsCard {
            if (editing) {
                Text(text = edited, style = MacType.callout, color = colors.tertiaryText)
                nameTaken?.let { Text(text = it, style = MacType.callout, color = colors.tertiaryText) }
            } else {
                Text(
                    text = myName,
                    style = MacType.callout,
                    color = colors.tertiaryText,
                    modifier = Modifier.clickable {
                        // Each edit starts from the current name and clears any message left from
                        // an earlier edit.
                        edited = myName
                        nameTaken = null
                        editing = true
                    },
                )
            }
            Text(text = householdId, style = MacType.callout, color = colors.tertiaryText)
        }
        Text(
            text = "Your display name shows on items you add so household members know who picked what.",
            style = MacType.callout,
            color = colors.tertiaryText,
            modifier = Modifier.padding(horizontal = MacTokens.Spacing.xs),
        )
    }
}

/** A clickable icon with an accessibility content description. */
@Composable
private fun IconAction(
    icon: ImageVector,
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // The content description lives on the clickable box semantics, not the inner icon.
    Box(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
    ) {
        MacGlyph(icon, MacTokens.IconSize.mdPlus, tint)
    }
}
