package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

// Root folder setup section of the wizard: shows the guidance, the current root folder path
// and the control to choose one.
@Composable
private fun RootFolderSection(state: TrashWizardState) {
    val colors = Mac.colors
    val serverName = state.serverType.displayName

    Column(
        modifier = Modifier.tintedBox(hue = colors.iconSuccess, edge = MacTokens.Border.thick),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                glyph = IntegrationGlyphs.folderBadgePlus,
                size = MacTokens.IconSize.body(),
                tint = colors.iconSuccess,
            )
            Text(
                text = "Root Folder Setup Required",
                color = colors.primaryText,
                style = MacType.bodySemibold,
            )
        }
        Text(
            text = "No root folder found in $serverName. Select a folder where your media files will be stored.",
            color = colors.tertiaryText,
            style = MacType.callout,
        )

        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text("Root Folder Path", color = colors.primaryText, style = MacType.body)
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty path shows a placeholder in the secondary colour. weight(1f) gives the
                // text the leftover width and ellipsizes it on one line, so long paths never push
                // the button out of the row.
                Text(
                    text = state.rootFolderPath.ifEmpty { "No folder selected" },
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(MacTokens.Corner.sm))
                        .background(colors.cardBackgroundElevated)
                        .padding(MacTokens.Spacing.sm),
                    color = if (state.rootFolderPath.isEmpty()) colors.secondaryText
                    else colors.primaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MacType.body,
                )
                // The lambda is remembered per state object, so recompositions with the same state
                // pass the same onClick instance. A null result from chooseFolder leaves the
                // current path unchanged.
                val choose = remember(state) {
                    {
                        chooseFolder()?.let { state.rootFolderPath = it }
                        // The assignment inside let makes the chain's result Unit?, so this
                        // explicit Unit keeps the lambda typed as () -> Unit.
                        Unit
                    }
                }
                // The button is disabled while the root folder is being created or changes are
                // being applied, so the path cannot change during either operation.
                IntegrationPrimaryButton(
                    label = "Choose Folder",
                    onClick = choose,
                    size = SolidButtonSize.Compact,
                    enabled = !state.isCreatingRootFolder && !state.isApplying,
                    leadingGlyph = MacGlyphs.folder,
                )
            }
            // Only RADARR gets movie example paths; every other server type gets the tv examples.
            Text(
                text = "This folder will be created on your $serverName server. Example: " +
                    if (state.serverType == ArrServerType.RADARR) "/movies or /data/movies"
                    else "/tv or /data/tv",
                color = colors.tertiaryText,
                style = MacType.caption,
            )
        }
    }
}
