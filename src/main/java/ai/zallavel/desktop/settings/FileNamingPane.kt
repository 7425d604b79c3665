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
import ai.zallavel.desktop.shell.SettingsPage
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Color
import ai.zallavel.core.rename.FilenameTemplateRenderer
import ai.zallavel.core.rename.ReleaseNameTags
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.text.font.FontWeight
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.zIndex
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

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
    // custom tokens included lets their "{text}" placeholders come back as tokens. Edits keep the
    // tokens exactly as dragged here, while the store receives the result of
    // FilenameTemplateRule.effective for them.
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
    // Token awaiting delete confirmation; null while no confirmation is shown.
    var tokenToDelete by remember { mutableStateOf<CustomFilenameToken?>(null) }

    // Only the text of each custom token is needed to render the previews below.
    val customTexts = customTokens.map { it.text }

    fun edit(token: CustomFilenameToken) {
        navigator.push(SettingsPage(customTokenPageTitle(token)) { fileNamingPaneEdit(token, store, navigator) })
    }

    // A preset is active while all three rows hold exactly its templates.
    fun isPresetActive(preset: FilenamePreset): Boolean =
        movieTokens.toTemplateString() == preset.movie &&
            seriesTokens.toTemplateString() == preset.series &&
            animeTokens.toTemplateString() == preset.anime

    // Sets all three rows at once and stores them, as three edits would.
    fun applyPreset(preset: FilenamePreset) {
        movieTokens = FilenameToken.parse(preset.movie, FilenameToken.movieTokens)
        seriesTokens = FilenameToken.parse(preset.series, FilenameToken.seriesTokens)
        animeTokens = FilenameToken.parse(preset.anime, FilenameToken.seriesTokens)
        store.movieFilenameTemplate = FilenameTemplateRule.effective(preset.movie, MediaType.movie)
        store.seriesFilenameTemplate = FilenameTemplateRule.effective(preset.series, MediaType.series)
        store.animeFilenameTemplate = FilenameTemplateRule.effective(preset.anime, MediaType.anime)
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Presets ──────────────────────────────────────────────────
        SettingsCard {
            SettingsCardTitle("Presets", FoldersGlyphs.doc)
            PaneNote("Click a preset to apply its patterns instantly.", Modifier.padding(bottom = MacTokens.Spacing.xs))
            // 2x2 grid of preset tiles.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                // An odd preset count leaves one tile in the last row, and weight(1f) then stretches
                // it to full width.
                for (rowPresets in FilenamePresets.all.chunked(2)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                        for (preset in rowPresets) {
                            PresetTile(
                                preset = preset,
                                isActive = isPresetActive(preset),
                                modifier = Modifier.weight(1f),
                                onClick = { applyPreset(preset) },
                            )
                        }
                    }
                }
            }
        }

        // ── Templates ────────────────────────────────────────────────
        // Movie uses movieTokens, while TV Show and Anime both offer the series tokens. Custom
        // tokens are appended to each row's choices.
        SettingsCard {
            SettingsCardTitle("Filename Templates", FoldersGlyphs.textformat)
            PaneNote(
                "Customize how your files are named by dragging tokens into the order you prefer.",
                modifier = Modifier.padding(bottom = MacTokens.Spacing.xs),
            )

            // ── Movie template ──
            TemplateEditorRow(
                title = "Movie",
                activeTokens = movieTokens,
                onTokensChange = {
                    movieTokens = it
                    store.movieFilenameTemplate = FilenameTemplateRule.effective(it.toTemplateString(), MediaType.movie)
                },
                availableTokens = FilenameToken.movieTokens + customFileTokens,
                previewName = previewString(MediaType.movie, movieTokens, customTexts),
                requiredToken = FilenameTemplateRule.requiredToken(MediaType.movie),
                tourTarget = SettingsTourTarget.MovieTemplate,
            )

            // ── Series template ──
            TemplateEditorRow(
                title = "TV Show",
                activeTokens = seriesTokens,
                onTokensChange = {
                    seriesTokens = it
                    store.seriesFilenameTemplate = FilenameTemplateRule.effective(it.toTemplateString(), MediaType.series)
                },
                availableTokens = FilenameToken.seriesTokens + customFileTokens,
                previewName = previewString(MediaType.series, seriesTokens, customTexts),
                requiredToken = FilenameTemplateRule.requiredToken(MediaType.series),
                tourTarget = SettingsTourTarget.TvShowTemplate,
            )

            // ── Anime template ──
            // The last row passes its sixth parameter explicitly as false.
            TemplateEditorRow(
                title = "Anime",
                activeTokens = animeTokens,
                onTokensChange = {
                    animeTokens = it
                    store.animeFilenameTemplate = FilenameTemplateRule.effective(it.toTemplateString(), MediaType.anime)
                },
                availableTokens = FilenameToken.seriesTokens + customFileTokens,
                previewName = previewString(MediaType.anime, animeTokens, customTexts),
                false,
                requiredToken = FilenameTemplateRule.requiredToken(MediaType.anime),
                tourTarget = SettingsTourTarget.AnimeTemplate,
            )
        }

        // ── Custom tokens ────────────────────────────────────────────
        SettingsCard {
            SettingsCardTitle("Custom Tokens", FoldersGlyphs.tag)
            PaneNote("Create custom tokens to add your own text to any filename template. Use for quality tags, release groups, or anything\u00a0else.")
            // The delete confirmation is shown only while the list is non-empty.
            if (customTokens.isEmpty()) {
                Text(
                    text = "No custom tokens yet. Create one to get started.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.sm),
                    color = Mac.colors.tertiaryText,
                    textAlign = TextAlign.Center,
                    style = MacType.callout,
                )
            } else {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Keying by id ties each row's composition to its token. When a token is
                    // removed, the rows after it keep their own state instead of taking on their
                    // neighbour's.
                    customTokens.forEach { token ->
                        key(token.id) {
                            CustomTokenRow(
                                token,
                                onEdit = { edit(token) },
                                onDelete = { tokenToDelete = token },
                            )
                        }
                    }
                    // The delegated state var can't be smart-cast, so it is copied to a local
                    // first. That same snapshot is what the confirm lambda deletes.
                    val pending = tokenToDelete
                    if (pending != null) {
                        OrgoInlineConfirmation(
                            "Delete the token \u201c" + pending.text + "\u201d? It is permanently removed.",
                            "Delete",
                            { tokenToDelete = null },
                            {
                                // Removal matches on id, not text, so another token with the same
                                // text stays. The list is reassigned as a whole rather than
                                // changed in place. The pending state is cleared only after the
                                // store write.
                                store.customFilenameTokens = store.customFilenameTokens.filterNot { it.id == pending.id }
                                tokenToDelete = null
                            },
                        )
                    }
                }
            }
            SolidButton(
                "Add Custom Token",
                onClick = { edit(CustomFilenameToken(text = "")) },
                size = SolidButtonSize.Compact,
                leading = FoldersGlyphs.plusCircleFill,
            )
        }

        // ── Anime episode mapping ────────────────────────────────────
        SettingsCard {
            SettingsCardTitle("Anime Episode Mapping", FoldersGlyphs.number)
            PaneNote(
                text = "Controls how anime episodes are numbered when TMDB merges multiple seasons into one.",
                modifier = Modifier.padding(bottom = MacTokens.Spacing.xs),
            )
            AnimeMappingBlock(
                remap = remap,
                onChange = { store.airGapRemapToTMDB = it },
            )
        }
    }
}

/**
 * Only a token whose text is still empty counts as new, as when it has just been created from the
 * button below.
 */
fun customTokenPageTitle(token: CustomFilenameToken): String =
    if (token.text.isEmpty()) "New Custom Token" else "Custom Token"

/** A named set of the three templates, applied together from the preset grid. */
internal class FilenamePreset(
    val name: String,
    val description: String,
    val movie: String,
    val series: String,
    val anime: String,
)

/**
 * The presets of the 2x2 grid. Each template is written as the editor stores it (see
 * [toTemplateString]), so a preset reads as active again once applied.
 */
internal object FilenamePresets {
    val all: List<FilenamePreset> = listOf(
        FilenamePreset(
            "Standard", "Title (Year)",
            FilenameTemplateRule.movieDefault, FilenameTemplateRule.seriesDefault, FilenameTemplateRule.animeDefault,
        ),
        FilenamePreset(
            "Plex & Jellyfin", "Adds the TMDB id both servers read",
            "{Title} ({Year}) {TMDB ID}",
            "{Series Title} ({Year}) - S{s}E{e} - {Episode Title}",
            "{Series Title} ({Year}) - S{s}E{e} - {Episode Title}",
        ),
        FilenamePreset(
            "Detailed", "Adds the release quality",
            "{Title} ({Year}) [{Resolution} {Source} {Video Codec}]",
            "{Series Title} - S{s}E{e} - {Episode Title} [{Resolution} {Source}]",
            "{Series Title} - S{s}E{e} - {Episode Title} [{Resolution} {Source}]",
        ),
        FilenamePreset(
            "Minimal", "Title and episode only",
            "{Title}",
            "{Series Title} - S{s}E{e}",
            "{Series Title} - S{s}E{e}",
        ),
    )
}

/** One preset tile: its name, what it adds, and the movie name it gives; outlined while active. */
@Composable
private fun PresetTile(preset: FilenamePreset, isActive: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (isActive) NamingFoldersColors.quickSetupSelectedFill(colors) else NamingFoldersColors.pillBackgroundInactive(colors))
            .border(
                if (isActive) MacTokens.Border.thick else MacTokens.Border.thin,
                if (isActive) NamingFoldersColors.quickSetupSelectedBorder(colors) else NamingFoldersColors.pillBorderInactive(colors),
                shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = isActive }
            .padding(MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        Text(preset.name, color = colors.primaryText, style = MacType.calloutSemibold)
        Text(preset.description, color = colors.tertiaryText, style = MacType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            previewString(MediaType.movie, FilenameToken.parse(preset.movie, FilenameToken.movieTokens), emptyList()),
            color = colors.secondaryText,
            style = MacType.monoCaption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// The live template preview: a row with a file glyph, a caption and the sample file name.
@Composable
private fun LiveTemplatePreview(previewName: String, modifier: Modifier = Modifier) {
    val c = Mac.colors
    // The extension is appended here so the visible text and the spoken description match.
    val preview = "$previewName.mkv"
    // Merging descendants makes the glyph and both texts one accessibility node, read out as the
    // single description instead of three pieces.
    Row(
        modifier.semantics(mergeDescendants = true) { contentDescription = "Preview: $preview" },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(MacGlyphs.docText, size = MacTokens.IconSize.xsPlus, tint = c.secondaryText)
        Text("Preview:", style = MacType.caption.copy(fontWeight = FontWeight.Bold), color = c.secondaryText)
        // Middle ellipsis keeps both the name's start and the ".mkv" extension visible when the
        // name is too wide for one line.
        Text(preview, style = MacType.monoCaption, color = c.primaryText, maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis)
    }
}

// ───────────────────────── Anime mapping block ─────────────────────────

@Composable
private fun AnimeMappingBlock(
    remap: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Remap to TMDB Numbering", color = colors.primaryText, style = MacType.bodyMedium)
            // The weighted spacer takes the leftover width, so the switch always sits at the
            // trailing edge of the row.
            Spacer(Modifier.weight(1f))
            // The switch has its own description, because the title text beside it is not linked
            // to it for accessibility.
            OrgoSwitch(
                checked = remap,
                onCheckedChange = onChange,
                contentDescription = "Remap to TMDB numbering",
            )
        }
        Text(
            text = "When enabled, episodes are intelligently remapped to match TMDB's " +
                "canonical numbering using Episode Groups. For example, Solo Leveling " +
                "S02E11 becomes S01E23 to align with TMDB's single-season structure. " +
                "Turn off to keep the original season and episode numbers from the filename.",
            color = colors.tertiaryText,
            style = MacType.callout,
        )
        Row(
            modifier = Modifier.padding(top = MacTokens.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(MacGlyphs.infoCircle, MacTokens.IconSize.sm, colors.secondaryText)
            // Keyed on remap, so every toggle swaps the status label with an animation instead of
            // replacing it instantly.
            AnimatedContent(
                targetState = remap,
                transitionSpec = {
                    animeMappingTransition(this)
                },
            ) { on -> animeMappingContent(colors, this, on) }
        }
    }
}

/**
 * Slides the incoming label in from a direction that depends on the new state
 * while the outgoing label fades out.
 */
private fun animeMappingTransition(
    scope: AnimatedContentTransitionScope<Boolean>,
): ContentTransform {
    val enabled = scope.targetState
    // Enabling slides the new label up from half its height below (a 20px label starts 10px down);
    // disabling drops it from above. The slide keeps its default timing; only the fades use
    // listAnimationMs.
    val enter = slideInVertically(
        initialOffsetY = { if (enabled) it / 2 else -it / 2 },
    ) + fadeIn(
        animationSpec = tween(
            durationMillis = MacTokens.Chrome.listAnimationMs,
            easing = FastOutSlowInEasing,
        ),
    )
    val exit = fadeOut(
        animationSpec = tween(
            durationMillis = MacTokens.Chrome.listAnimationMs,
            easing = FastOutSlowInEasing,
        ),
    )
    // The enter and exit run at the same time, so both labels overlap briefly.
    return enter.togetherWith(exit)
}

@Composable
private fun animeMappingContent(
    colors: MacPalette,
    scope: AnimatedContentScope,
    on: Boolean,
) {
    // Colour and style both follow the same flag: enabled is success-coloured monospace, disabled
    // is plain tertiary callout.
    val base = on
    val bold = on
    val foreColour: Color = if (base) colors.iconSuccess else colors.tertiaryText
    val baseLabel: String = when (base) {
        true -> "Remapping enabled"
        false -> "Remapping disabled: using original numbering"
    }
    Text(
        text = baseLabel,
        color = foreColour,
        style = if (bold) MacType.monoCompact else MacType.callout,
    )
}

private fun previewString(
    type: MediaType,
    tokens: List<FilenameToken>,
    custom: List<String>,
): String {
    // Fixed sample metadata for each media type, so the preview always shows a realistic name
    // rather than the user's files. The when has no else, so a new MediaType fails to compile
    // until it gets a sample here. Each sample release name is parsed into tags so tag tokens
    // render with real values, and custom is passed through so the preview follows the user's tag
    // order.
    val values = when (type) {
        MediaType.movie -> FilenameTemplateRenderer.Values(
            title = "Back to the Future", year = "1985",
            tags = ReleaseNameTags.parse("Extended.2160p.BluRay.Remux.TrueHD.Atmos.DV.HEVC-FraMeSToR"),
            customTagOrder = custom,
            tmdbId = 105,
        )
        MediaType.series -> FilenameTemplateRenderer.Values(
            title = "Breaking Bad", year = "2008", season = 1, episode = 1,
            episodeTitle = "Pilot",
            tags = ReleaseNameTags.parse("1080p.WEB-DL.DDP5.1.HDR.x265-NTb"),
            customTagOrder = custom, tmdbId = 1396,
        )
        MediaType.anime -> FilenameTemplateRenderer.Values(
            title = "Naruto", year = "2002", season = 1, episode = 1,
            episodeTitle = "Enter: Naruto Uzumaki!",
            tags = ReleaseNameTags.parse("[SubsPlease] 1080p.WEB-DL.AAC.x265"),
            customTagOrder = custom, tmdbId = 46260,
        )
    }
    // Tokens are joined in their current order, so reordering chips changes the preview right
    // away.
    return FilenameTemplateRenderer.render(tokens.toTemplateString(), type, values)
}

// ── Template editor row ───────────────────────────────────────────────────────

@Composable
private fun TemplateEditorRow(
    title: String,
    activeTokens: List<FilenameToken>,
    onTokensChange: (List<FilenameToken>) -> Unit,
    availableTokens: List<FilenameToken>,
    previewName: String,
    showDivider: Boolean = true,
    requiredToken: String? = null,
    tourTarget: SettingsTourTarget? = null,
) {
    val colors = Mac.colors
    // id of the chip currently being dragged (null = none).
    val draggingId = remember { mutableStateOf<String?>(null) }
    // With no divider the bottom padding drops to none, so the last row adds no trailing gap.
    Column(
        modifier = Modifier.padding(bottom = if (showDivider) MacTokens.Spacing.xs else MacTokens.Dimension.none),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Applied before padding, so the tour highlight covers the padded area too.
        val tourModifier = if (tourTarget != null) Modifier.tourTarget(tourTarget) else Modifier
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(tourModifier)
                .padding(vertical = MacTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Type label
            Text(
                text = title,
                color = colors.primaryText,
                style = MacType.cardTitle.copy(fontWeight = FontWeight.Bold),
            )

            // Token area: the active tokens, or a hint when there are none.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(
                        MacTokens.Button.standardMinWidth,
                        MacTokens.Button.standardHeight,
                    )
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(NamingFoldersColors.subtleBorder(colors))
                    .padding(MacTokens.Spacing.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                if (activeTokens.isEmpty()) {
                    Text(
                        text = "Drag or tap tokens to add",
                        color = colors.tertiaryText,
                        style = MacType.caption,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = MacTokens.Spacing.md),
                    )
                } else {
                    FlowLayout(spacing = MacTokens.Spacing.sm) {
                        templateEditorRowActive(activeTokens, requiredToken, onTokensChange, draggingId)
                    }
                }
            }

            // Available tokens not already in the active list; {sep} is never offered here.
            val available = availableTokens.filter { t ->
                t.token != "{sep}" && activeTokens.none { it.token == t.token }
            }

            // The whole Add row is hidden once every offered token is already active.
            if (available.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Top padding lines the label up with the first chip row, because the Row
                    // aligns items to the top.
                    Text(
                        text = "Add:",
                        color = colors.secondaryText,
                        style = MacType.caption,
                        modifier = Modifier.padding(top = MacTokens.Spacing.xsPlus),
                    )
                    // weight(1f) gives the chips only the width left after the "Add:" label, so
                    // they wrap instead of overflowing the row.
                    FlowLayout(
                        modifier = Modifier.weight(1f),
                        spacing = MacTokens.Spacing.sm,
                    ) {
                        templateEditorRowAvailable(available, onTokensChange, activeTokens)
                    }
                }
            }

            // ── Live preview ─────────────────────────────────────────────
            LiveTemplatePreview(
                previewName = previewName,
                modifier = Modifier.padding(top = MacTokens.Spacing.xxs),
            )
        }
        if (showDivider) Box(modifier = Modifier.padding(top = MacTokens.Spacing.xs)) {
            ThemeDivider()
        }
    }
}

// Draws one filename token as a pill with its drag shadow, selection state
// and optional remove button.
@Composable
private fun TokenPill(
    token: FilenameToken,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    isDragging: Boolean = false,
    isRemovable: Boolean = true,
    action: () -> Unit,
) {
    val c = Mac.colors
    // A dragged pill grows by 2% (for example, 100dp becomes 102dp) over 200 ms and shrinks back
    // when dropped.
    val raised = if (isDragging) 1.02f else 1f
    val liftScale by animateFloatAsState(
        targetValue = raised,
        animationSpec = tween(200),
    )
    // Order matters here. The shadow comes before clip so it isn't cut to the circle, and padding
    // comes last so the whole pill stays the tap target. zIndex lets a dragged pill draw above its
    // neighbours.
    val liftModifier =
        modifier
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                scaleX = liftScale
                scaleY = liftScale
            }
            .then(
                if (isDragging) {
                    // The accent shadow at half alpha only appears while dragging. At rest the
                    // pill is flat.
                    Modifier.macShadow(
                        c.accent.copy(alpha = 0.5f),
                        MacTokens.Spacing.sm,
                        MacTokens.Dimension.none,
                    )
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(
                if (isActive) {
                    c.accentFill
                } else {
                    NamingFoldersColors.tokenInactive(c)
                },
            )
            .then(
                if (isDragging) {
                    Modifier.border(
                        width = MacTokens.Border.thick,
                        color = NamingFoldersColors.strongBorder(c),
                        shape = CircleShape,
                    )
                } else {
                    Modifier
                },
            )
            .then(
                // Inactive pool pills are clickable (tap adds).
                // Active pills are NOT a button — tapping the body does nothing;
                // only the ✕ removes. Excluding the click here keeps the pill
                // out of the tab order and off the click-action surface.
                if (isActive) {
                    Modifier
                } else {
                    // indication = null turns off the press ripple, so only the colour and glyph
                    // show state.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = action,
                    )
                        .semantics(mergeDescendants = true) {
                            // mergeDescendants folds the glyph and label into one accessibility
                            // node. This gives its click action the spoken label "Insert <label>".
                            onClick(label = "Insert ${token.label}", action = null)
                        }
                },
            )
            .padding(
                horizontal = NamingFoldersTokens.tokenPillHorizontal,
                vertical = MacTokens.Spacing.xsPlus,
            )
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = liftModifier,
    ) {
        // PLUS marks an addable pill; the hamburger marks one already placed.
        MacGlyph(
            glyph = if (isActive) FoldersGlyphs.line3Horizontal else MacGlyphs.plus,
            size = MacTokens.IconSize.xsPlus,
            tint = c.onFill,
        )
        // A single line keeps every pill the same height in the row.
        Text(
            text = token.label,
            style = MacType.bodyMedium,
            color = c.onFill,
            maxLines = 1,
        )
        // A pill already placed can be removed; per-pill dismiss via its own ✕.
        if (isActive && isRemovable) {
            // This button calls the same action as a pool-pill tap. The caller's action does both
            // inserting and removing, depending on whether the token is active.
            Box(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(NamingFoldersColors.strongOverlay(c))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = action,
                        )
                        .semantics { onClick(label = "Remove ${token.label}", action = null) }
                        .padding(MacTokens.Spacing.xxs),
                contentAlignment = Alignment.Center,
            ) {
                MacGlyph(
                    glyph = MacGlyphs.xmark,
                    size = MacTokens.IconSize.xsPlus,
                    tint = c.onFill,
                )
            }
        }
    }
}

/**
 * Example mapping shown under the seasonal-anime toggle: TMDB canonical
 * numbering when [on], the original episode-group numbering otherwise.
 */
@Composable
private fun AnimatedContentScope.animeMappingBlockItem(colors: MacPalette, on: Boolean) {
    Text(
        if (on) "S02E11 → S01E23 (TMDB canonical numbering)" else "S02E11 → S02E11 (original episode group numbering)",
        color = colors.secondaryText,
        style = MacType.monoCaption,
    )
}

/**
 * Active-token pills of the template editor row. Each pill can be dragged
 * to reorder and, unless it is the required token, removed.
 */
@Composable
private fun templateEditorRowActive(
    activeTokens: List<FilenameToken>,
    requiredToken: String?,
    onTokensChange: (List<FilenameToken>) -> Unit,
    draggingId: MutableState<String?>,
) {
    activeTokens.forEach { token ->
        key(token.id) {
            TokenPill(
                token,
                isActive = true,
                isDragging = draggingId.value == token.id,
                isRemovable = token.token != requiredToken,
                modifier = Modifier.dragReorderLook(
                    false,
                    draggingId.value != null && draggingId.value != token.id,
                ).reorderDrag(
                    token.id,
                    NamingFoldersTokens.dragTokenWidth,
                    false,
                    remember(token) {
                        { on: Boolean -> draggingId.value = if (on) token.id else null }
                    },
                    remember(activeTokens, token, onTokensChange) {
                        { direction: Int ->
                            val from = activeTokens.indexOfFirst { it.id == token.id }
                            // The index is looked up on each step because the remembered list is
                            // refreshed whenever activeTokens changes. The callback returns true
                            // only when a move was applied and sent on.
                            val moved = activeTokens.movedOne(from, direction)
                            if (moved != null) onTokensChange(moved)
                            moved != null
                        }
                    },
                ),
                action = remember(onTokensChange, activeTokens, token) {
                    { onTokensChange(activeTokens.filterNot { it.id == token.id }) }
                },
            )
        }
    }
}

/**
 * Tap-to-add pills for the available tokens. A tap appends a fresh copy
 * of the token to the active list.
 */
@Composable
private fun templateEditorRowAvailable(
    available: List<FilenameToken>,
    onTokensChange: (List<FilenameToken>) -> Unit,
    activeTokens: List<FilenameToken>,
) {
    available.forEach { token ->
        key(token.token) {
        TokenPill(
            token = token,
            isActive = false,
            action = remember(activeTokens, onTokensChange, token) {
                { onTokensChange(activeTokens + token.uniqueCopy()) }
            },
        )
        }
    }
}

/** Accessibility description of the live template preview. */
private fun liveTemplatePreviewDescription(display: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Template preview: $display"
}

/** Accessibility description of a tap-to-add pill. */
private fun tokenPillAddDescription(token: FilenameToken, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Add ${token.label}"
}

/** Applies the pill's animated scale to both axes. */
private fun tokenPillScale(scale: State<Float>, layer: GraphicsLayerScope) {
    // One value drives both axes, so the pill keeps its aspect ratio as it scales.
    layer.scaleX = scale.value
    layer.scaleY = scale.value
}

/** Accessibility description of a pill's remove control. */
private fun tokenPillRemoveDescription(token: FilenameToken, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Remove ${token.label}"
}

/**
 * Edit page for a custom token. Saving replaces the stored token with the
 * same id, or appends it if there is none, then goes back.
 */
@Composable
private fun fileNamingPaneEdit(token: CustomFilenameToken, store: SettingsStore, navigator: SettingsPaneNavigator) {
    val existingTokens = store.customFilenameTokens
    CustomTokenEditPage(
        token,
        existingTokens,
        remember(
            store,
            navigator,
        ) {
            { saved: CustomFilenameToken ->
                val current = store.customFilenameTokens.toMutableList()
                // The callback is remembered only against store and navigator, so it reads the
                // stored list again at save time instead of the captured existingTokens, which
                // could be stale.
                val index = current.indexOfFirst { it.id == saved.id }
                if (index >= 0) current[index] = saved else current.add(saved)
                store.customFilenameTokens = current
                navigator.pop()
            }
        },
    )
}

// Row that displays one custom filename token with its edit and delete buttons.
@Composable
private fun CustomTokenRow(token: CustomFilenameToken, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Clip comes before background so the overlay fills a pill shape, and padding comes after
        // so it sits inside the pill. Long token text is ellipsized to one line.
        Text(
            text = token.text,
            style = MacType.bodyMedium,
            color = colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(CircleShape)
                .background(NamingFoldersColors.mediumOverlay(colors))
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xsPlus),
        )
        // The weighted spacer takes all leftover width, pushing both buttons to the row's end;
        // spacedBy still adds a gap on each side of it.
        Spacer(Modifier.weight(1f))
        // Including the token text lets screen readers tell each row's buttons apart.
        IconSolidButton(glyph = FoldersGlyphs.pencil, description = "Edit ${token.text}", onClick = onEdit)
        IconSolidButton(glyph = MacGlyphs.trash, description = "Delete ${token.text}", destructive = true, onClick = onDelete)
    }
}
