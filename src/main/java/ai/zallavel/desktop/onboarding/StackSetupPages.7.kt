package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

// This file holds one part of the StackSetupPages class: the custom-stack page,
// the helper that gives each stack choice its detail text, and the review page.
// Members from other parts that this code uses:
//   private fun StackPageBody(content: @Composable ColumnScope.() -> Unit)
//   @Composable private fun customStackPageContent(model: StackSetupModel, scope: ColumnScope)
//   @Composable private fun stackReviewPageContent(count: Int, model: StackSetupModel, colors: MacPalette, scope: ColumnScope)
@Composable
fun CustomStackPage(model: StackSetupModel) {
    StackPageBody {
        // The column receiver is passed on by hand because the content helper takes its scope as a
        // parameter.
        val scope = this
        customStackPageContent(model, scope)
    }
}

/**
 * Only Install and HaveIt vary by service; OwnClient and Skip read the same for all. Prowlarr has
 * its own Install and HaveIt text, QBittorrent its own Install text.
 */
private fun customDetail(service: StackService, choice: StackChoice): String = when (choice) {
    StackChoice.Install -> when (service) {
        StackService.Prowlarr -> "Installs it with FlareSolverr."
        StackService.QBittorrent -> "Torrent client. Installs and connects it to Radarr and Sonarr."
        else -> "Installs and connects it."
    }
    StackChoice.HaveIt -> when (service) {
        StackService.Prowlarr -> "Connect it in Settings → Integrations after setup."
        else -> "You connect it on its own page next."
    }
    StackChoice.OwnClient -> "Radarr and Sonarr keep the client you set in them."
    StackChoice.Skip -> "Add it anytime in Settings."
}

@Composable
fun StackReviewPage(model: StackSetupModel) {
    val colors = Mac.colors
    // Resolve the install list again whenever it changes.
    LaunchedEffect(model.toInstall) { model.resolve() }
    // The count comes from the list as it stands in this composition, before the effect's resolve
    // call runs.
    val count = model.toInstall.size
    StackPageBody {
        val scope = this
        stackReviewPageContent(count, model, colors, scope)
    }
}
