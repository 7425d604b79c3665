package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Failure row of the Jellyfin library summary: an error icon with the failure message beside it.
 */
@Composable
private fun RowScope.jellyfinLibrarySummaryRow(failure: String) {
    IntegrationLeadIcon(
        icon = JellyfinGlyphs.xmarkOctagonFill,
        style = IntegrationLeadIconStyle.Error,
    )
    // The weight gives the failure text all the row width left after the icon.
    Box(modifier = Modifier.weight(1f)) {
        IntegrationHelp(text = failure) { JellyfinLibrarySummaryFailureContent(failure) }
    }
}

// Draws the library summary again for the same status.
@Composable
private fun jellyfinLibrarySummaryRecompose(status: JellyfinLibraryService.Status) {
    JellyfinLibrarySummary(status)
}

@Composable
private fun jellyfinRemoteAddressHint(remote: String?, colors: MacPalette) {
    // With no remote address saved, the hint tells members that saving an https address enables
    // away-from-home viewing; otherwise it names the saved address.
    val message =
        remote?.let { "Members away from home watch through $it." }
            ?: "Members can watch away from home once an https address for this Jellyfin is saved here."
    Text(message, style = MacType.callout, color = colors.secondaryText)
}

private fun setRemoteAddressText(state: MutableState<String>, value: String) {
    // Assigning the state value makes composables that read it recompose with the new text.
    state.value = value
}

// Submitting the address field saves whatever is typed in it.
private fun saveRemoteAddress(
    state: MutableState<String>,
    save: (String) -> Unit,
) = save(state.value)
