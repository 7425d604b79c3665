package ai.zallavel.desktop.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.Shape
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBGenreStore
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.hub.FlowLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import ai.zallavel.desktop.requests.HelpTooltip
import androidx.compose.ui.semantics.contentDescription
import ai.zallavel.core.tmdb.TMDBGenre
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.material3.DropdownMenuItem

// Genre store shared by every genre rule page, created on first use.
val sharedGenreStore: TMDBGenreStore by lazy {
    TMDBGenreStore(
        DesktopGraph.server.tmdb,
        { DesktopGraph.settingsStore.isDemoMode },
        DesktopGraph.services.scope,
    )
}

@Composable
fun GenreRuleEditPage(
    store: SettingsStore,
    initial: GenreSortRule,
    onSave: (GenreSortRule) -> Unit,
) {
    val colors = Mac.colors
    val graph = sharedGenreStore
    val scope = rememberCoroutineScope()
    // Unkeyed, so a new initial rule passed on recomposition does not reset edits in progress.
    val ruleState = remember { mutableStateOf(initial) }
    val directoryError = remember { mutableStateOf<String?>(null) }

    val fetched = graph.fetched.collectAsState().value
    val failedText = graph.failure.collectAsState().value

    // Keyed on both flow values so the genre list and failure are re-read from the store whenever
    // a fetch finishes or fails; unkeyed, the first empty read would stick.
    val genres = remember(fetched, failedText) { graph.movieGenres }
    val failure = remember(fetched, failedText) { graph.loadFailure }

    // Load the genre list when the page opens.
    LaunchedEffect(Unit) { graph.fetchGenresIfNeeded() }

    val rule = ruleState.value
    val missing =
        when {
            // Order matters: a load failure with nothing chosen wins, and the combined prompt must
            // come before the single-field ones.
            rule.genres.isEmpty() && genres.isEmpty() && failure != null -> "Genres need to load first"
            rule.genres.isEmpty() && rule.targetDirectory.isEmpty() -> "Choose a genre and a folder"
            rule.genres.isEmpty() -> "Choose at least one genre"
            rule.targetDirectory.isEmpty() -> "Choose a folder"
            else -> null
        }
    // Reads ruleState at click time, so the saved rule includes edits made after this lambda was
    // created.
    val saveAction = remember(onSave) { { onSave(ruleState.value) } }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Text(
            text = "Movies in any of the genres you choose are moved to this rule's folder.",
            color = colors.secondaryText,
            style = MacType.body,
        )
        PageCard {
            GenreRuleContent(genres, failure, colors, scope, graph, ruleState)
        }
        PageCard {
            GenrePageCardContent(scope, ruleState, colors, directoryError)
        }
        // Save is enabled only when no field is missing.
        PaneFormFooter(
            hint = missing,
            actionTitle = "Save Rule",
            enabled = missing == null,
            onAction = saveAction,
        )
    }
}

private const val GENRE_COLUMNS = 4

private const val DEFAULT_CATEGORY_ICON = "folder.badge.gearshape"

// One selectable genre tag: shows a checkmark and a bolder label when selected.
@Composable
private fun GenreTag(
    name: String,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // The same source feeds both hoverable and clickable, so hover state tracks the pointer over
    // the whole tag; with indication set to null, these colors are the only hover and press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Selection wins over hover, so a selected tag keeps its accent fill while hovered.
    val background = when {
        isSelected -> colors.accentFill
        isHovered -> NamingFoldersColors.strongOverlay(colors)
        else -> NamingFoldersColors.mediumOverlay(colors)
    }
    // The border strengthens only on an unselected tag under the pointer.
    val border = if (isHovered && !isSelected) NamingFoldersColors.strongBorder(colors) else NamingFoldersColors.mediumBorder(colors)
    val foreground = if (isSelected) colors.onFill else colors.primaryText

    // Padding comes last so the clip, border and click area cover the full tag.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = NamingFoldersTokens.tagMinHeight)
            .clip(CircleShape)
            .background(background)
            .border(MacTokens.Border.base, border, CircleShape)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Checkbox,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                this.selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelected) {
            MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.sm, foreground)
        }
        Text(
            text = name,
            style = if (isSelected) MacType.bodySemibold else MacType.body,
            color = foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Custom rules get a fixed title; others read like "Documentary Rule".
 */
fun categoryRulePageTitle(rule: MovieCategoryRule): String =
    if (rule.categoryType == MovieCategoryType.CUSTOM) "Custom Category Rule" else "${rule.name} Rule"

/**
 * ".fill" is stripped before dots become spaces, or "fill" would survive as a word:
 * "folder.fill.badge" becomes "folder badge" before capitalizing.
 */
private fun iconMenuLabel(icon: String): String =
    icon.replace(".fill", "").replace(".", " ").swiftCapitalized()

// Edit page for a movie category rule: intro text, rule card, keyword list and the save footer.
@Composable
fun CategoryRuleEditPage(initial: MovieCategoryRule, onSave: (MovieCategoryRule) -> Unit) {
    val colors = Mac.colors
    // The draft is seeded from initial once; without a remember key, a later initial is ignored
    // while this page stays in composition.
    val draft = remember { mutableStateOf(initial) }
    val keyword = remember { mutableStateOf("") }
    // One snapshot per composition drives the prompt, the empty state and the save button.
    val rule = categoryRuleOf(draft)
    // The name is checked before the keywords, so a rule lacking both shows only the name prompt.
    val missing = when {
        rule.name.isEmpty() -> "Name the category"
        rule.keywords.isEmpty() -> "Add at least one keyword"
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text("Name the category and add the keywords it matches.", color = colors.secondaryText, style = MacType.body)
            Text("You choose its folder when you turn the rule on.", color = colors.secondaryText, style = MacType.body)
        }
        PageCard { RuleEditCardContent(draft, colors) }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.md))
                    .background(colors.cardBackground)
                    .border(MacTokens.Border.thin, colors.cardBorder, RoundedCornerShape(MacTokens.Corner.md))
                    .padding(MacTokens.Spacing.base),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    PaneCardHeading("TMDB Keywords", FoldersGlyphs.tag)
                }
                // Reset Defaults appears only for built-in category types, because it replaces the
                // keyword list with that type's defaultKeywords. The click handler reads the draft
                // again so it copies the current state, not the rule captured at composition.
                if (categoryRuleOf(draft).categoryType != MovieCategoryType.CUSTOM) {
                    SolidButton("Reset Defaults", onClick = {
                        setCategoryRule(draft, categoryRuleOf(draft).copy(keywords = categoryRuleOf(draft).categoryType.defaultKeywords))
                    }, size = SolidButtonSize.Compact)
                }
            }
            PaneNote("Movies with any of these keywords are sorted into this category's folder.")
            // An empty keyword list shows a placeholder instead of an empty chip row.
            if (rule.keywords.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.md),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(FoldersGlyphs.tagSlash, size = MacTokens.IconSize.smPlus, tint = colors.tertiaryText)
                    Text("No keywords added yet", color = colors.tertiaryText, style = MacType.subheadline)
                }
            } else {
                FlowLayout(spacing = MacTokens.Spacing.xsPlus) { keywordChips(draft) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                PaneTextField(
                    newKeywordOf(keyword),
                    { v -> setNewKeyword(keyword, v) },
                    "Add a keyword",
                    modifier = Modifier.weight(1f),
                    onSubmit = { ctAddKeyword(keyword, draft) },
                    leading = { AddKeywordIcon(colors) },
                )
                SolidButton(
                    "Add",
                    onClick = { ctAddKeyword(keyword, draft) },
                    enabled = newKeywordOf(keyword).isNotBlank(),
                    size = SolidButtonSize.Compact,
                )
            }
        }
        // Saving is enabled exactly when missing is null; keep this condition in step with the
        // checks that build missing.
        PaneFormFooter(missing, "Save Rule", rule.name.isNotEmpty() && rule.keywords.isNotEmpty()) { categoryRuleEditPageSave(draft, onSave) }
    }
}

/** Pill-shaped keyword label with a remove button. */
@Composable
private fun KeywordChip(keyword: String, onRemove: () -> Unit) {
    val c = Mac.colors
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(c.cardBackgroundElevated)
            .border(MacTokens.Border.thin, NamingFoldersColors.subtleBorder(c), CircleShape)
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(keyword, color = c.primaryText, style = MacType.calloutMedium)
        // Remembered so the same interaction source survives recomposition; with indication set to
        // null, tapping the remove glyph shows no ripple.
        val removeInteraction = remember { MutableInteractionSource() }
        // Role.Button plus a label naming the keyword lets screen readers tell chips apart, e.g.
        // "Remove invoices".
        Box(
            modifier = Modifier.clickable(
                interactionSource = removeInteraction,
                indication = null,
                role = Role.Button,
                onClick = onRemove,
            ).semantics { contentDescription = "Remove $keyword" },
        ) {
            // Decorative only; the Box semantics above carry the accessible label.
            MacGlyph(MacGlyphs.xmarkCircleFill, MacTokens.IconSize.sm, c.tertiaryText)
        }
    }
}

/** Category icon picker wrapped in a tooltip; keeps its own open state. */
@Composable
private fun CategoryIconPicker(icon: String, onSelect: (String) -> Unit) {
    val c = Mac.colors
    // Open state lives in this picker instance and starts closed again whenever the picker leaves
    // composition.
    val open = remember { mutableStateOf(false) }
    HelpTooltip("Choose category icon") {
        // The state holder itself is passed, not its value, so the content can open and close the
        // picker.
        categoryIconPickerLambda3(c = c, open = open, icon = icon, onSelect = onSelect)
    }
}

private fun setDirectoryError(directoryError: MutableState<String?>, value: String?) {
    directoryError.value = value
}

private fun fetchedGenres(fetched: State<List<TMDBGenre>>): List<TMDBGenre> = fetched.value

private fun failureFlow(failureFlow: State<String>): String = failureFlow.value

internal fun ctSelectGenreDirectory(
    scope: CoroutineScope,
    directoryError: MutableState<String?>,
    rule: MutableState<GenreSortRule>
) {
    // The old error is cleared before the chooser opens, so it does not stay on screen while a
    // folder is being picked.
    setDirectoryError(directoryError, null)
    scope.launch {
        // Cancelling the chooser yields null and ends the coroutine with the rule unchanged.
        val path = chooseFolder("Select Target Directory") ?: return@launch
        setGenreRule(rule, genreRuleOf(rule).copy(targetDirectory = path, targetBookmark = null))
    }
}

private fun isGenreTagHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun categoryRuleOf(rule: MutableState<MovieCategoryRule>): MovieCategoryRule = rule.value

private fun genreRuleOf(rule: MutableState<GenreSortRule>): GenreSortRule = rule.value

private fun setGenreRule(rule: MutableState<GenreSortRule>, value: GenreSortRule) {
    rule.value = value
}

private fun setCategoryRule(rule: MutableState<MovieCategoryRule>, value: MovieCategoryRule) {
    rule.value = value
}

private fun newKeywordOf(newKeyword: MutableState<String>): String = newKeyword.value

private fun setNewKeyword(newKeyword: MutableState<String>, value: String) {
    newKeyword.value = value
}

/**
 * Keywords are stored trimmed and lowercased, so "  Anime " and "anime" count as the same entry.
 * Blank or duplicate input changes nothing and leaves the text field as typed.
 */
private fun ctAddKeyword(newKeyword: MutableState<String>, rule: MutableState<MovieCategoryRule>) {
    val kw = newKeywordOf(newKeyword).trim().lowercase()
    if (kw.isNotEmpty() && !categoryRuleOf(rule).keywords.contains(kw)) {
        setCategoryRule(rule, categoryRuleOf(rule).copy(keywords = categoryRuleOf(rule).keywords + kw))
        setNewKeyword(newKeyword, "")

        // If the icon is still the default, auto-suggest one from the keywords
        if (categoryRuleOf(rule).icon == "folder.badge.gearshape") {
            // The rule is read again here so the suggestion includes the keyword just added.
            val suggestion = MovieCategoryType.suggestIcon(categoryRuleOf(rule).keywords)
            // A default suggestion means nothing matched, so the icon is left as it is.
            if (suggestion != "folder.badge.gearshape") {
                setCategoryRule(rule, categoryRuleOf(rule).copy(icon = suggestion))
            }
        }
    }
}

private fun isIconPickerOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setIconPickerOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Adds the genre to the rule, or removes it if it is already selected
private fun ctToggleGenre(lower: String, rule: MutableState<GenreSortRule>) {
    setGenreRule(
        rule,
        genreRuleOf(rule).copy(
            genres = if (genreRuleOf(rule).genres.contains(lower)) genreRuleOf(rule).genres - lower else genreRuleOf(rule).genres + lower
        )
    )
}

// Genre section body: a heading, then an error state, a loading state, or the grid of genre tags.
@Composable
private fun ColumnScope.GenreRuleContent(
    genres: List<TMDBGenre>,
    failure: String?,
    colors: MacPalette,
    scope: CoroutineScope,
    genreStore: TMDBGenreStore,
    ruleState: MutableState<GenreSortRule>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneCardHeading("Genres", FoldersGlyphs.theatermasks)
        // The error appears only when nothing has loaded yet; if genres exist, a failure is
        // ignored here and the grid still shows the list already loaded.
        if (genres.isEmpty() && failure != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    size = MacTokens.IconSize.base,
                    tint = colors.iconError,
                )
                // The message column takes the leftover width, so a long failure text wraps and
                // Retry stays at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    Text(
                        "Couldn't load genres",
                        color = colors.primaryText,
                        style = MacType.bodySemibold,
                    )
                    Text(
                        failure,
                        color = colors.secondaryText,
                        style = MacType.callout,
                    )
                }
                // Remembered per scope and store so recompositions keep the same callback; each
                // click launches a new retry in the given scope.
                SolidButton(
                    label = "Retry",
                    onClick = remember(scope, genreStore) { { scope.launch { fetchGenres(genreStore) } } },
                    size = SolidButtonSize.Compact,
                )
            }
        } else if (genres.isEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = NamingFoldersTokens.loadingMinHeight),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OnboardingSpinner(MacTokens.IconSize.base, tint = colors.secondaryText)
                Text("Loading genres", color = colors.secondaryText, style = MacType.body)
            }
        } else {
            // Four genres per row; short rows are padded with spacers so every tag keeps the same width.
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                genres.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { genre ->
                            val lower = genre.name.lowercase()
                            // Selection is matched on the lowercased name, so the rule's genre set
                            // must hold lowercase names, and names differing only in case share
                            // one selection.
                            GenreTag(
                                name = genre.name,
                                isSelected = genreRuleOf(ruleState).genres.contains(lower),
                                onClick = remember(lower) { { ctToggleGenre(lower, ruleState) } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // With 10 genres the rows hold 4, 4 and 2, so the last row gets 2 spacers.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.GenrePageCardContent(
    scope: CoroutineScope,
    rule: MutableState<GenreSortRule>,
    colors: MacPalette,
    directoryError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneCardHeading("Folder", MacGlyphs.folder)
        // An empty target directory counts as "no folder chosen", and resetting sets it back to
        // empty, so reset returns the card to this branch.
        if (rule.value.targetDirectory.isEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "No folder chosen",
                    color = colors.secondaryText,
                    style = MacType.body,
                    modifier = Modifier.weight(1f),
                )
                // The callback copies the rule with only targetDirectory changed and assigns it
                // back to the state, so the caller sees the new rule.
                SolidButton(
                    label = "Choose Folder",
                    onClick = { ctSelectGenreDirectory(scope, directoryError, rule) },
                    size = SolidButtonSize.Compact,
                )
            }
        } else {
            DirectoryPickerRow(
                path = rule.value.targetDirectory,
                onSelect = { ctSelectGenreDirectory(scope, directoryError, rule) },
                // Clearing the folder also drops the value stored alongside it.
                onClear = { rule.value = rule.value.copy(targetDirectory = "", targetBookmark = null) },
            )
        }
        // The row shows whenever an error message is set, after either choosing or replacing a
        // folder. Dismissing it clears the message.
        directoryError.value?.let { message ->
            OrgoInlineErrorRow(
                title = "Couldn't Use That Folder",
                message = message,
                onDismiss = { directoryError.value = null },
            )
        }
    }
}

/**
 * Lets accessibility services report whether the tag is selected.
 */
private fun SemanticsPropertyReceiver.genreTagSemantics(selected: Boolean) {
    this.selected = selected
}

/**
 * Assigning a new copy to the state is what makes observers see the renamed rule.
 */
private fun updateCategoryName(rule: MutableState<MovieCategoryRule>, value: String) {
    rule.value = rule.value.copy(name = value)
}

/**
 * Every edit writes a full copy of the rule back to ruleState, replacing the value rather than
 * mutating it.
 */
@Composable
private fun ColumnScope.RuleEditCardContent(
    ruleState: MutableState<MovieCategoryRule>,
    colors: MacPalette,
) {
    // Row 1: icon picker + name
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryIconPicker(
            icon = ruleState.value.icon,
            onSelect = { icon -> ruleState.value = ruleState.value.copy(icon = icon) },
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            PaneFieldLabel("Name")
            PaneTextField(
                value = ruleState.value.name,
                onValueChange = { name ->
                    var updated = ruleState.value.copy(name = name)
                    // Re-suggest icon for custom categories as the user types
                    if (updated.categoryType == MovieCategoryType.CUSTOM &&
                        updated.icon == "folder.badge.gearshape"
                    ) {
                        // The suggestion runs only while the icon is still the default, so an icon
                        // the user picked is never overwritten. Once a suggestion is applied, the
                        // icon is no longer the default, so later typing stops re-suggesting.
                        val suggested = MovieCategoryType.suggestIcon(listOf(name))
                        // A name with no match returns the default icon, so the rule is left
                        // unchanged.
                        if (suggested != "folder.badge.gearshape") {
                            updated = updated.copy(icon = suggested)
                        }
                    }
                    ruleState.value = updated
                },
                placeholder = "e.g. Christmas",
                label = "Category name",
            )
            Text(
                text = "Click the icon to change it",
                style = MacType.callout,
                color = colors.tertiaryText,
            )
        }
    }

    // Keywords, shown as a chip grid
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        Text(
            text = "Filter by these keywords",
            style = MacType.callout,
            color = colors.tertiaryText,
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            for (keyword in ruleState.value.keywords) {
                KeywordChip(
                    keyword = keyword,
                    onRemove = {
                        ruleState.value =
                            ruleState.value.copy(keywords = ruleState.value.keywords - keyword)
                    },
                )
            }
        }

        // Single "add keyword" affordance at the end of the chip flow.
        val newKeywordState = remember { mutableStateOf("") }
        // The typed text lives only in this remembered state and is never written to the rule
        // until Enter. Text that is typed but not submitted is not saved to the rule.
        val newKeyword = newKeywordState.value
        var addFocused by remember { mutableStateOf(false) }
        // Sized exactly to the text — "Add keyword" wide when empty, the typed chars when not.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(MacTokens.Radius.full))
                    .background(colors.inputFieldBackground)
                    .then(
                        if (addFocused) {
                            // The focus ring replaces the subtle border rather than adding to it,
                            // so the pill shows one outline at a time.
                            Modifier
                                .focusRing(RoundedCornerShape(MacTokens.Radius.full))
                        } else {
                            Modifier.border(1.dp, NamingFoldersColors.subtleBorder(colors), RoundedCornerShape(MacTokens.Radius.full))
                        },
                    ).padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            AddKeywordIcon(colors)
            // The 72dp minimum keeps the empty field wide enough to click, and wrapContentWidth
            // lets it grow with the typed text.
            BasicTextField(
                value = newKeyword,
                onValueChange = { newKeywordState.value = it },
                singleLine = true,
                textStyle = MacType.callout.copy(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                modifier =
                    Modifier
                        .widthIn(min = 72.dp)
                        .wrapContentWidth()
                        .onKeyEvent { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                // Only trimmed, lowercased text is stored. Whitespace-only input
                                // adds nothing, and the field keeps its contents.
                                val text = newKeyword.trim().lowercase()
                                if (text.isNotEmpty()) {
                                    // The exact-match check stops duplicate chips. A duplicate
                                    // still clears the field, as if it had been added.
                                    if (text !in ruleState.value.keywords) {
                                        ruleState.value =
                                            ruleState.value.copy(keywords = ruleState.value.keywords + text)
                                    }
                                    newKeywordState.value = ""
                                }
                                // Enter is consumed even when nothing was added, so it never
                                // reaches handlers outside this field.
                                true
                            } else {
                                false
                            }
                        }.onFocusChanged { addFocused = it.isFocused }
                        .accessibilityLabel("Add keyword"),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn in the decoration box and is never part of the
                        // value, so Enter on an empty field submits nothing.
                        if (newKeyword.isEmpty()) {
                            Text("Add keyword", style = MacType.callout, color = colors.tertiaryText)
                        }
                        inner()
                    }
                },
            )
        }
    }
}

@Composable
private fun AddKeywordIcon(colors: MacPalette) {
    MacGlyph(
        glyph = MacGlyphs.plus,
        size = MacTokens.IconSize.sm,
        tint = colors.secondaryText,
    )
}

// Saves the edited rule; a rule still on the default icon gets one suggested from its keywords.
private fun categoryRuleEditPageSave(
    ruleState: MutableState<MovieCategoryRule>,
    onSave: (MovieCategoryRule) -> Unit,
) {
    val rule = ruleState.value
    // Only the default icon is replaced, so an icon the user picked is kept; with no keywords
    // there is nothing to suggest from, and the default stays.
    val fixed =
        if (rule.icon == "folder.badge.gearshape" && rule.keywords.isNotEmpty()) {
            rule.copy(icon = MovieCategoryType.suggestIcon(rule.keywords))
        } else {
            rule
        }
    // ruleState itself is not updated, so only the callback sees the suggested icon.
    onSave(fixed)
}

/**
 * The description includes the keyword so assistive technology can tell the chips' remove actions
 * apart.
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.keywordChipSemantics(
    keyword: String,
) {
    contentDescription = "Remove $keyword"
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.categoryIconPickerSemantics() {
    contentDescription = "Choose category icon"
}

// One menu entry per available icon; picking one reports it and closes the menu.
@Composable
private fun ColumnScope.categoryIconPickerMenu(
    onSelect: (String) -> Unit,
    colors: MacPalette,
    openState: MutableState<Boolean>,
) {
    // Each click handler is remembered per icon and onSelect, so it is rebuilt only when the
    // callback changes.
    MovieCategoryType.availableIcons.forEach { icon ->
        val select = remember(onSelect, icon) { { onSelect(icon); openState.value = false } }
        DropdownMenuItem(
            text = { Text(iconMenuLabel(icon), color = colors.primaryText, style = MacType.body) },
            onClick = select,
            leadingIcon = { MacGlyph(FoldersGlyphs.category(icon), size = MacTokens.IconSize.base, tint = colors.primaryText) },
        )
    }
}

/** The keyword chips of the draft rule; removing one writes the rule back without it. */
@Composable
private fun keywordChips(draft: MutableState<MovieCategoryRule>) {
    for (keyword in categoryRuleOf(draft).keywords) {
        KeywordChip(keyword) { setCategoryRule(draft, categoryRuleOf(draft).copy(keywords = categoryRuleOf(draft).keywords - keyword)) }
    }
}

/**
 * The picker's circle, a wash disc with a large preview of the current [icon]; tapping it opens
 * the menu of category icons.
 */
@Composable
private fun categoryIconPickerLambda3(c: MacPalette, open: MutableState<Boolean>, icon: String, onSelect: (String) -> Unit) {
    // The outer box anchors the dropdown, so the menu opens against the circle.
    Box {
        // Clip comes before background so the wash fills the circle, not its square bounds.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(NamingFoldersTokens.d48)
                .clip(CircleShape)
                .background(c.wash(0.15f))
                .border(MacTokens.Border.base, c.wash(0.25f), CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                ) { open.value = true }
                .semantics { categoryIconPickerSemantics() },
        ) {
            MacGlyph(FoldersGlyphs.category(icon), NamingFoldersTokens.categoryIconGlyph, c.ink())
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }, containerColor = c.menuSurface) {
            categoryIconPickerMenu(onSelect, c, open)
        }
    }
}

/** The focus outline of a field: an accent border of [shape]. */
private fun Modifier.focusRing(shape: Shape): Modifier = border(MacTokens.Border.thick, MacColors.accent, shape)

/** Names the element for screen readers. */
private fun Modifier.accessibilityLabel(label: String): Modifier = semantics { contentDescription = label }
