package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.theme.MacButtonColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// The signal hue's colour for the active palette — the light variant on light themes.
private fun MacPalette.signal(hue: SignalHue): Color = when (hue) {
    SignalHue.Green -> if (isLight) BrowserTokens.greenLight else BrowserTokens.greenSystem
    SignalHue.Orange -> if (isLight) BrowserTokens.orangeLight else BrowserTokens.orangeSystem
    SignalHue.Yellow -> if (isLight) BrowserTokens.yellowLight else BrowserTokens.yellowSystem
    SignalHue.Cyan -> if (isLight) BrowserTokens.cyanLight else BrowserTokens.cyanSystem
}

// The theme's own action-link colour.
private val MacPalette.link: Color get() = when (kind) {
    // The `when` is used as a value, so a new theme kind will not compile until it gets a link
    // colour here.
    MacThemeKind.Light -> BrowserTokens.linkLight
    MacThemeKind.Dark -> BrowserTokens.linkDark
    MacThemeKind.Purple -> BrowserTokens.linkPurple
}

// Foreground for confirmation text — a purple-specific green on the purple theme, else the palette's success colour.
private val MacPalette.successText: Color get() = if (kind == MacThemeKind.Purple) BrowserTokens.greenOnPurple else iconSuccess


/**
 * The Prowlarr indexer browser: header, express action bar, filter bar, bulk progress banner and the
 * indexer list, with an optional Back/Done footer.
 */
@Composable
fun ProwlarrIndexerBrowser(
    deps: ArrUiDeps,
    connection: ProwlarrConnection,
    /**
     * When non-null the view shows a bottom [SettingsFormFooter] with Back and Done; null (the default)
     * shows no footer.
     */
    onBack: (() -> Unit)? = null,
    /**
     * Dismisses the view.
     */
    onDismiss: () -> Unit,
) {
    // This scope is tied to the composition, so work launched by the view model and the sections
    // is cancelled when the browser leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on the connection's id rather than the whole connection, so a new connection object
    // with the same id keeps the existing view model and its state. A different Prowlarr client or
    // connection id builds a fresh one.
    val viewModel = remember(deps.prowlarr, connection.id) {
        ProwlarrIndexerBrowserViewModel(
            prowlarr = deps.prowlarr,
            connection = connection,
            scope = scope,
            // Let the app linker reconcile the linked apps.
            afterProwlarrChange = { deps.appLinker.reconcile() },
        )
    }
    // Load the indexer schemas once per view model.
    LaunchedEffect(viewModel) { viewModel.loadSchemas() }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        HeaderSection(viewModel)
        ExpressActionBar(viewModel, scope)
        FilterBar(viewModel)
        BulkProgressBanner(viewModel)
        IndexerList(viewModel, scope)
        // Done appears only together with Back. Without onBack, the browser has no built-in way to
        // dismiss.
        if (onBack != null) {
            // Back + Done footer.
            SettingsFormFooter {
                Button(onClick = { onBack() }, colors = MacButtonColors.secondary()) { Text("Back") }
                Button(onClick = { onDismiss() }) { Text("Done") }
            }
        }
    }
}
