package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator

import androidx.compose.runtime.Composable

/** The list integration cards; MDBList opens its connection page in the settings pane. */
@Composable
fun ListCards(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
) {
    // Each click pushes a fresh MDBList page for the current connection; the page's done callback
    // pops it back off.
    MDBListIntegrationCard(media) { existing: MDBListConnection? ->
        navigator.push(
            SettingsPage("MDBList", content = {
                MDBListConnectionPage(media, existing) { navigator.pop() }
            }),
        )
    }
}
