package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Shows the result message. The setup link appears only when an error's text contains the exact
 * phrase checked below, so a reworded message no longer shows the link.
 */
@Composable
private fun ResultView(state: TrashWizardState, result: String) {
  val colors = Mac.colors
  // This one tint colours both the text and, at 10% alpha, the panel behind it, so error and
  // success results differ in both places.
  val tint = if (state.hasError) colors.iconError else colors.iconSuccess
  Column(
      modifier =
          Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(MacTokens.Corner.base))
              .background(tint.copy(alpha = 0.10f))
              .padding(MacTokens.Spacing.md),
      verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
      horizontalAlignment = Alignment.Start) {
        Text(text = result, color = tint, style = MacType.callout)
        // A missing root folder gets a link to the setup guide for the server.
        if (state.hasError && result.contains("No root folders found")) {
          Box(modifier = Modifier.padding(top = MacTokens.Spacing.xs)) {
            ExternalLink(
                title = "Learn how to create a root folder in ${state.serverType.displayName}",
                url = getTrashGuidesSetupURL(state.serverType),
                leadingBook = true)
          }
        }
      }
}

/**
 * The message names the server's display name, so the user sees which server gets overwritten.
 */
@Composable
private fun OverrideConfirmation(serverType: ArrServerType, onCancel: () -> Unit, onConfirm: () -> Unit) {
  TrashInlineConfirmation(
      message =
          "Override existing settings? Every quality profile, custom format and release profile " +
              "on your ${serverType.displayName} server is replaced with the TRaSH Guides " +
              "settings, and this cannot be undone.",
      confirmTitle = "Override All",
      onCancel = onCancel,
      onConfirm = onConfirm)
}
