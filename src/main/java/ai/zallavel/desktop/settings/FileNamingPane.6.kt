package ai.zallavel.desktop.settings

import ai.zallavel.core.rename.FilenameTemplateRule
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable internal fun FileNamingPane(
    store: SettingsStore,
    navigator: SettingsPaneNavigator,
    modifier: Modifier = Modifier,
) {
    // Parsed once on first composition and not keyed, so later changes to the store from outside
    // this pane will not reload these rows. Edits keep the tokens exactly as dragged here, while
    // the store receives the result of FilenameTemplateRule.effective for them.
    var movieTokens by remember { mutableStateOf(parseToTokens(store.movieFilenameTemplate)) }
    var seriesTokens by remember { mutableStateOf(parseToTokens(store.seriesFilenameTemplate)) }
    var animeTokens by remember { mutableStateOf(parseToTokens(store.animeFilenameTemplate)) }

    // Custom tokens change whenever the editor page mutates the store — read it
    // reactively so renames/deletes/adds show up here without a manual refresh.
    val customTokensRevision by store.customFilenameTokensRevision.collectAsState(0L)
    // Both lists are keyed on the same revision and mapped from the same store list, so they
    // rebuild together and their positions line up.
    val customFileTokens = remember(customTokensRevision) {
        store.customFilenameTokens.map { it.toFilenameToken() }
    }
    // Only the text of each custom token is needed to render the previews below.
    val customTexts = remember(customTokensRevision) {
        store.customFilenameTokens.map { it.text }
    }

    var tokenToDelete by remember { mutableStateOf<CustomFilenameToken?>(null) }

    fun editToken(token: CustomFilenameToken) {
        navigator.push(SettingsPage(customTokenPageTitle(token)) {
            CustomTokenDetailPane(customToken = token, store = store, modifier = Modifier.fillMaxSize())
        })
    }

    // Movie uses movieTokens, while TV Show and Anime both offer seriesTokens. Custom tokens are
    // appended to each row's choices.
    SettingsCard(modifier) {
        SettingsCardTitle("Filename Templates", icon = "Aa")
        PaneNote(
            "Customize how your files are named by dragging tokens into the order you prefer.",
            modifier = Modifier.padding(bottom = MacTokens.Spacing.xs),
        )

        // ── Movie template ──
        TemplateEditorRow(
            label = "Movie",
            tokens = movieTokens,
            onTokensChanged = {
                movieTokens = it
                store.movieFilenameTemplate = FilenameTemplateRule.effective(toTemplateString(it), MediaType.movie)
            },
            availableTokens = FilenameToken.movieTokens + customFileTokens,
            previewText = previewString(MediaType.movie, movieTokens, customTexts),
            required = FilenameTemplateRule.requiredToken(MediaType.movie),
            anchor = SettingsTourTarget.MovieTemplate,
        )

        // ── Series template ──
        TemplateEditorRow(
            label = "TV Show",
            tokens = seriesTokens,
            onTokensChanged = {
                seriesTokens = it
                store.seriesFilenameTemplate = FilenameTemplateRule.effective(toTemplateString(it), MediaType.series)
            },
            availableTokens = FilenameToken.seriesTokens + customFileTokens,
            previewText = previewString(MediaType.series, seriesTokens, customTexts),
            required = FilenameTemplateRule.requiredToken(MediaType.series),
            anchor = SettingsTourTarget.TvShowTemplate,
        )

        // ── Anime template ──
        // The last row passes its sixth parameter explicitly as false.
        TemplateEditorRow(
            label = "Anime",
            tokens = animeTokens,
            onTokensChanged = {
                animeTokens = it
                store.animeFilenameTemplate = FilenameTemplateRule.effective(toTemplateString(it), MediaType.anime)
            },
            availableTokens = FilenameToken.seriesTokens + customFileTokens,
            previewText = previewString(MediaType.anime, animeTokens, customTexts),
            false,
            required = FilenameTemplateRule.requiredToken(MediaType.anime),
            anchor = SettingsTourTarget.AnimeTemplate,
        )
    }

}
