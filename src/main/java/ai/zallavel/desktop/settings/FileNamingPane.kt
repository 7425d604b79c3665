package ai.zallavel.desktop.settings

import ai.zallavel.core.rename.FilenameTemplateRule
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun FileNamingPane(store: SettingsStore, navigator: SettingsPaneNavigator) {
    // Any store write bumps revision, which re-runs the remembered reads below so they pick up the
    // new store values.
    val revision by store.revision.collectAsState()
    val customTokens = remember(revision) { store.customFilenameTokens }
    val remap = remember(revision) { store.airGapRemapToTMDB }

    // Each custom token shows under its bare text and is written into templates wrapped in braces,
    // so text "n" becomes "{n}".
    val customFileTokens = remember(customTokens) {
        customTokens.map { FilenameToken(it.text, "{${it.text}}") }
    }
    // Keyed on the custom token list, so adding, renaming or deleting a custom token re-parses the
    // stored template and discards any unsaved reordering in this composer. Parsing with the
    // custom tokens included lets their "{text}" placeholders come back as tokens.
    var movieTokens by remember(customTokens) {
        mutableStateOf(
            FilenameToken.parse(
                FilenameTemplateRule.effective(store.movieFilenameTemplate, MediaType.movie),
                FilenameToken.movieTokens + customFileTokens,
            )
        )
    }
    var seriesTokens by remember(customTokens) {
        mutableStateOf(
            FilenameToken.parse(
                FilenameTemplateRule.effective(store.seriesFilenameTemplate, MediaType.series),
                FilenameToken.seriesTokens + customFileTokens,
            )
        )
    }
    // Anime shares the series vocabulary, so both composers offer the same tokens and differ only
    // in the stored template and the default.
    var animeTokens by remember(customTokens) {
        mutableStateOf(
            FilenameToken.parse(
                FilenameTemplateRule.effective(store.animeFilenameTemplate, MediaType.anime),
                FilenameToken.seriesTokens + customFileTokens,
            )
        )
    }
    var tokenToDelete by remember { mutableStateOf<CustomFilenameToken?>(null) }

    // Recomputed on every composition and passed to all three composers.
    val customTexts = customTokens.map { it.text }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            FileNamingComposer(
                title = "Movie File Naming",
                description = "Define the order of components to automatically rename movie files. Drag individual tokens into your filename format.",
                dropdownTitle = "No Sub-Folder",
                availableTokens = FilenameToken.movieTokens + customFileTokens,
                selectedTokens = movieTokens,
                customTokenTexts = customTexts,
                onTokensChange = { movieTokens = it },
                onAdvancedEdit = {},
                onReset = { movieTokens = FilenameToken.parse(FilenameTemplateRule.movieDefault, FilenameToken.movieTokens + customFileTokens) },
                previewPath = PreviewBuilder.build(FilenameTemplateRule.movieDefault, movie = true),
            )

            FileNamingComposer(
                title = "Series File Naming",
                description = "Define the order of components to automatically rename TV series files. Drag individual tokens into your filename format.",
                dropdownTitle = "No Sub-Folder",
                availableTokens = FilenameToken.seriesTokens + customFileTokens,
                selectedTokens = seriesTokens,
                customTokenTexts = customTexts,
                onTokensChange = { seriesTokens = it },
                onAdvancedEdit = {},
                onReset = { seriesTokens = FilenameToken.parse(FilenameTemplateRule.seriesDefault, FilenameToken.seriesTokens + customFileTokens) },
                previewPath = PreviewBuilder.build(FilenameTemplateRule.seriesDefault, movie = false),
            )

            FileNamingComposer(
                title = "Anime File Naming",
                description = "Define the order of components to automatically rename anime files.",
                dropdownTitle = "Anime Sub-Folder",
                availableTokens = FilenameToken.seriesTokens + customFileTokens,
                selectedTokens = animeTokens,
                customTokenTexts = customTexts,
                onTokensChange = { animeTokens = it },
                onAdvancedEdit = {},
                onReset = { animeTokens = FilenameToken.parse(FilenameTemplateRule.animeDefault, FilenameToken.seriesTokens + customFileTokens) },
                previewPath = PreviewBuilder.build(FilenameTemplateRule.animeDefault, movie = false),
            )
        }

        SettingsCard(inset = MacTokens.Settings.cardInset) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                Text("Custom Filename Variables", style = MacTokens.Type.headline)
                Text(
                    "Create custom placeholders and map them to your specific needs.",
                    style = MacTokens.Type.caption,
                    color = MacTokens.Color.contentSecondary,
                )
                customTokens.forEach { token ->
                    SettingsRow(
                        title = when (token.text) {
                            "n" -> "{n} Number"
                            else -> "{${token.text}} Custom"
                        },
                        description = token.value,
                        trailing = {},
                        onClick = {
                            navigator.push(
                                kind = SettingsPageKind.SubPage,
                                title = customTokenPageTitle(token),
                                onBack = { navigator.pop() },
                            ) {
                                CustomTokenEditorPage(
                                    token = token,
                                    onSave = { text, value ->
                                        store.upsertCustomFilenameToken(token.id, text, value)
                                        navigator.pop()
                                    },
                                    onDelete = {
                                        tokenToDelete = token
                                    },
                                )
                            }
                        },
                    )
                }
                // The token is stored with empty text and value before its editor opens, so the
                // save can upsert by the same id. Its empty text gives the page the "New Custom
                // Token" title.
                Button(
                    variant = ButtonVariant.DEFAULT,
                    leadingIcon = MacIcons.SUGGESTED,
                    onClick = {
                        val newToken = store.upsertCustomFilenameToken(null, "", "")
                        navigator.push(
                            kind = SettingsPageKind.SubPage,
                            title = customTokenPageTitle(newToken),
                            onBack = { navigator.pop() },
                        ) {
                            CustomTokenEditorPage(
                                token = newToken,
                                onSave = { text, value ->
                                    store.upsertCustomFilenameToken(newToken.id, text, value)
                                    navigator.pop()
                                },
                                onDelete = { navigator.pop() },
                            )
                        }
                    },
                ) { Text("New Custom Token") }
            }
        }

        SettingsCard(inset = MacTokens.Settings.cardInset) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                Text("Air-Gap / TMDB Tokens", style = MacTokens.Type.headline)
                SettingToggle(
                    title = "Auto-Remap to TMDB",
                    description = "Air-gapped mode cannot query TMDB; when enabled, air-gap filenames use TMDB-compatible tokens.",
                    checked = remap,
                    onCheckedChange = { store.airGapRemapToTMDB = it },
                )
            }
        }
    }

}

/**
 * Only a token whose text is still empty counts as new, as when it has just been created from the
 * button below.
 */
fun customTokenPageTitle(token: CustomFilenameToken): String =
    if (token.text.isEmpty()) "New Custom Token" else "Custom Token"

/** Path preview shared by the movie default and the default series/anime templates. */
private object PreviewBuilder {
    /**
     * Always renders the default template, never the user's selection, against fixed sample
     * values. For a movie, season and episode are 0. For series and anime they are 1, so episode
     * fields render as the first episode.
     */
    fun build(defaultTemplate: String, movie: Boolean): String {
        val file = FilenameTemplate.render(
            defaultTemplate,
            TokenValues(
                title = sampleTitle(movie),
                title2 = "",
                year = 2024,
                season = if (movie) 0 else 1,
                episode = if (movie) 0 else 1,
                episode2 = 0,
                episodeTitle = "",
                part = 0,
                type = "video",
                ext = "mp4",
            ),
        )
        // SAMPLE_ROOT ends with a slash, so the rendered file name is appended without another
        // separator, giving "/Volumes/Media/" plus the file.
        return "$SAMPLE_ROOT$file"
    }

    /**
     * Movies and series get the same sample title. The annotation silences the warning for the
     * ignored flag.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun sampleTitle(movie: Boolean): String = "Breaking Bad"

    private const val SAMPLE_ROOT = "/Volumes/Media/"
}
