package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.core.settings.SettingsKeys
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import ai.zallavel.desktop.components.SettingsCard
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import ai.zallavel.desktop.theme.Mac
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.RowScope
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ai.zallavel.desktop.requests.HelpTooltip
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.setValue
import ai.zallavel.core.settings.ContentCertification
import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.desktop.shell.SettingsPage
import kotlinx.coroutines.CoroutineScope
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTheme
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberUpdatedState
import ai.zallavel.desktop.components.OrgoStepper
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.core.settings.MovieCategoryType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Escaped as a UTF-16 surrogate pair, so length is 2, not 1.
 */
private const val FOLDER_EMOJI = "\uD83D\uDCC1"
private const val FILE_EMOJI = "\uD83D\uDCC4"
private const val BRANCH = "\u2514\u2500"
private const val MAX_RECENT_YEARS = 5

/** A mutable holder: drag handlers read and replace [value] while a gesture runs. */
internal class Current<T>(var value: T)

/** Each space-separated word lowercased with its first letter uppercased: "science fiction" gives "Science Fiction". */
internal fun String.swiftCapitalized(): String = split(" ").joinToString(" ") { swiftCapitalizedWord(it) }

/** The Movie Genre Sorting card; [edit] opens a rule's page. */
@Composable
private fun GenreSortingCard(store: SettingsStore, values: FoldersValues, edit: (GenreSortRule) -> Unit) {
    // Id of the rule awaiting delete confirmation, if any.
    val deleting = remember { mutableStateOf<String?>(null) }
    SettingsCard(inset = MacTokens.Settings.cardInset) { GenreSortingCardBody(values, store, edit, deleting) }
}

/** The genre rule page: saving puts the rule in place of the one with its id (or adds it) and goes back. */
@Composable
private fun editGenreRuleLambda2(store: SettingsStore, rule: GenreSortRule, navigator: SettingsPaneNavigator) {
    GenreRuleEditPage(store, rule) { saved ->
        val rules = store.genreSortRules
        store.genreSortRules = if (rules.any { it.id == saved.id }) rules.map { if (it.id == saved.id) saved else it } else rules + saved
        navigator.pop()
    }
}

/** The category rule page: saving puts the rule in place of the one with its id (or adds it) and goes back. */
@Composable
private fun editCategoryRuleLambda3(rule: MovieCategoryRule, store: SettingsStore, navigator: SettingsPaneNavigator) {
    CategoryRuleEditPage(rule) { saved ->
        val rules = store.movieCategoryRules
        store.movieCategoryRules = if (rules.any { it.id == saved.id }) rules.map { if (it.id == saved.id) saved else it } else rules + saved
        navigator.pop()
    }
}

private fun setDeletingRule(deleting: MutableState<String?>, id: String?) {
    deleting.value = id
}

private fun setDraggingRule(dragging: MutableState<String?>, id: String?) {
    dragging.value = id
}

private fun setGenreDeleting(deleting: MutableState<String>, id: String) {
    deleting.value = id
}

private fun setMovieRatingDeleting(deleting: MutableState<String?>, id: String?) {
    deleting.value = id
}

private fun setMovieRatingDragging(dragging: MutableState<String?>, id: String?) {
    dragging.value = id
}

@Composable
fun FoldersPane(
    store: SettingsStore,
    navigator: SettingsPaneNavigator,
) {
    // Values are re-read from the store whenever its revision changes.
    val revision by store.revision.collectAsState()
    // Re-read only when the revision changes, not on every recomposition.
    val values = remember(revision) { FoldersValues.read(store) }
    val scope = rememberCoroutineScope()

    fun pick(kind: DirectoryKind) {
        // Runs in the pane's composition scope, so an open pick is cancelled if the pane leaves
        // composition.
        pickDirectory(scope, store, kind)
    }

    fun editCategoryRule(rule: MovieCategoryRule) {
        editCategoryRule(navigator, store, rule)
    }

    fun editGenreRule(rule: GenreSortRule) {
        editGenreRule(navigator, store, rule)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)
    ) {
        DestinationFoldersCard(store, values, ::pick)
        // The policy is stored by its enum name, so renaming a constant changes the stored value.
        DuplicateHandlingCard(
            policy = values.duplicatePolicy,
            onChange = { store.setString(SettingsKeys.duplicateFilePolicy, it.name) },
        )
        MovieSortPriorityCard(
            priority = values.sortPriority,
            onChange = { store.setString(SettingsKeys.movieSortPriority, MovieSortFeature.serialize(it)) },
        )
        // Only the features in the ordered priority list get a card, in that order.
        for (feature in values.sortPriority) {
            // Keying by feature keeps each card's remembered state with its feature when the
            // priority order changes; without it, state would stay with the slot position.
            key(feature) {
                when (feature) {
                    MovieSortFeature.RECENT_MOVIES -> NewMovieSortCard(store, values) { pick(DirectoryKind.NewMovieRule) }
                    MovieSortFeature.CATEGORY_RULES -> MovieCategorySortingCard(store, values, ::editCategoryRule)
                    MovieSortFeature.GENRE_RULES -> GenreSortingCard(store, values, ::editGenreRule)
                    MovieSortFeature.RATING_RULES -> MovieRatingSortingCard(store, values)
                }
            }
        }
    }
}

// Divider inset from the content above by a small top padding.
@Composable
private fun InsetDividerTop() {
    Box(
        Modifier.padding(top = MacTokens.Spacing.smPlus),
        contentAlignment = Alignment.TopStart,
    ) { ThemeDivider() }
}

// A titled toggle row, a folder well that shows either the chosen directory or an empty state,
// and an optional nested section that animates in and out while the setting is enabled.
@Composable
private fun OrganizationSettingRow(
    title: String,
    description: String,
    isEnabled: Boolean,
    setEnabled: (Boolean) -> Unit,
    directoryPath: String?,
    onSelect: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    nested: (@Composable () -> Unit)? = null,
) {
    val colors = Mac.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Keyed on the path and both callbacks so the toggle handler is rebuilt when any of them
        // changes. Otherwise it would keep calling with a stale path or callback.
        val handleToggleChanged = remember(directoryPath, onSelect, setEnabled) {
            { enabled: Boolean ->
                toggleChanged(enabled, directoryPath, onSelect, setEnabled)
            }
        }
        val rowContent: @Composable RowScope.() -> Unit =
            { TitleAndNote(colors, title, description) }
        OrgoToggleRow(checked = isEnabled, onCheckedChange = handleToggleChanged, label = rowContent)
        // A null path selects the empty-state well. Only that branch receives isEnabled; the
        // selected well renders the same whether or not the setting is on.
        if (directoryPath != null) {
            val wellContent: @Composable RowScope.() -> Unit =
                { FolderWellRow(directoryPath, title, onSelect, onClear) }
            FolderWell(content = wellContent)
        } else {
            val emptyContent: @Composable RowScope.() -> Unit =
                { FolderStatusRow(isEnabled, title, colors, onSelect) }
            FolderWell(content = emptyContent)
        }
        // Without a nested section nothing is rendered here. With one, it expands and fades in
        // while enabled and shrinks out when disabled.
        if (nested != null) {
            AnimatedVisibility(
                visible = isEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                OrganizationSettingRowContent(nested)
            }
        }
    }
}

// Series subfolder settings: quick setup presets plus a preview of the resulting
// folder tree, built from the example names.
@Composable
private fun SeriesSubfolderSettings(
  createSeriesSubfolder: Boolean,
  createSeasonSubfolder: Boolean,
  onChange: (createSeriesSubfolder: Boolean, createSeasonSubfolder: Boolean) -> Unit,
  modifier: Modifier = Modifier,
  exampleRootFolder: String = "TV Shows",
  exampleSeriesName: String = "Breaking Bad",
  exampleFileName: String = "Breaking Bad - S01E01 - Pilot.mkv",
  exampleFlatFileName: String = "Show - S01E01.mkv",
) {
  val colors = Mac.colors
  val shape = RoundedCornerShape(MacTokens.Corner.md)

  Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // Presets get both current flags and report both through the same onChange.
    QuickSetupPresets(
      series = createSeriesSubfolder,
      season = createSeasonSubfolder,
      onChange = onChange,
    )

    // Clip comes before background so the fill follows the rounded corners.
    Column(
      modifier =
        Modifier
          .clip(shape)
          .background(NamingFoldersColors.previewBackground(colors))
          .border(MacTokens.Border.base, NamingFoldersColors.subtleBorder(colors), shape)
          .padding(MacTokens.Spacing.md),
      verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        MacGlyph(
          FoldersGlyphs.folderFill,
          MacTokens.IconSize.sm,
          colors.signalOrangeText,
        )
        Text(text = "Folder Structure Preview", color = colors.primaryText, style = MacType.calloutSemibold)
      }

      val line1 = "📁 $exampleRootFolder"
      // Series off always gives the flat layout, whatever the season flag says, because season
      // folders only nest inside a series folder.
      val (line2, line3) =
        when {
          !createSeriesSubfolder -> {
            "  └─ 📄 $exampleFlatFileName" to null
          }
          !createSeasonSubfolder -> {
            "  └─ 📁 $exampleSeriesName" to "      └─ 📄 $exampleFileName"
          }
          else -> {
            "  └─ 📁 $exampleSeriesName" to "      └─ 📁 Season 1"
          }
        }
      // The fourth row exists only when both flags are on; each level indents four more spaces (2,
      // 6, 10).
      val line4 =
        if (createSeriesSubfolder && createSeasonSubfolder) {
          "          └─ 📄 $exampleFileName"
        } else {
          null
        }

      // Null rows are dropped, so the preview shows two, three or four lines.
      val lines = buildList {
        add(line1)
        add(line2)
        if (line3 != null) add(line3)
        if (line4 != null) add(line4)
      }

      Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // A fixed line height with Trim.None gives every single-line Text the same height, so the
        // tree rows stay evenly spaced despite emoji glyphs.
        lines.forEach { line ->
          Text(
            text = line,
            color = colors.primaryText,
            style = MacType.monoCompact.copy(
              lineHeight = NamingFoldersTokens.previewLineHeight,
              lineHeightStyle =
                LineHeightStyle(
                  alignment = LineHeightStyle.Alignment.Center,
                  trim = LineHeightStyle.Trim.None,
                ),
            ),
          )
        }
      }
    }
  }
}

// Quick setup box: a header plus three presets for the series/season folder layout.
@Composable
private fun QuickSetupPresets(
    series: Boolean,
    season: Boolean,
    onChange: (Boolean, Boolean) -> Unit,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(NamingFoldersColors.quickSetupBackground(colors))
            .border(
                MacTokens.Border.base,
                NamingFoldersColors.quickSetupBorder(colors),
                RoundedCornerShape(MacTokens.Corner.base),
            )
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus)) {
            MacGlyph(FoldersGlyphs.boltFill, MacTokens.IconSize.sm, colors.iconWarning)
            Text("Quick Setup", style = MacType.calloutSemibold, color = colors.primaryText)
        }
        // The three selection tests cover every (series, season) pair exactly once, so exactly one
        // preset is always highlighted. Equal weights give the three buttons the same width.
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Flat tests only series, so series=false with season=true still highlights Flat
            // instead of leaving no preset selected.
            PresetButton(FoldersGlyphs.rectangleGrid1x2Fill, "Flat", "No subfolders", !series, Modifier.weight(1f)) {
                // Season is cleared as well, so a stale season=true is not kept after choosing the
                // flat layout.
                onChange(false, false)
            }
            PresetButton(FoldersGlyphs.folderFill, "Series", "Series folders only", series && !season, Modifier.weight(1f)) {
                onChange(true, false)
            }
            PresetButton(FoldersGlyphs.folderFillBadgePlus, "Full", "Series + Season", series && season, Modifier.weight(1f)) {
                onChange(true, true)
            }
        }
    }
}

@Composable
private fun PresetButton(
    icon: ImageVector,
    title: String,
    description: String,
    isSelected: Boolean,
    modifier: Modifier,
    action: () -> Unit,
) {
    val colors = Mac.colors

    // Ripple is turned off, so selection shows only through the fill and border. The selected
    // semantics line reports the state to accessibility services, because clickable alone does
    // not.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(
                if (isSelected) {
                    NamingFoldersColors.quickSetupSelectedFill(colors)
                } else {
                    NamingFoldersColors.pillBackgroundInactive(colors)
                },
            )
            .border(
                width = if (isSelected) MacTokens.Border.thick else MacTokens.Border.thin,
                color = if (isSelected) {
                    NamingFoldersColors.quickSetupSelectedBorder(colors)
                } else {
                    NamingFoldersColors.pillBorderInactive(colors)
                },
                shape = RoundedCornerShape(MacTokens.Corner.sm),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = action,
            )
            .semantics { selected = isSelected }
            .padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            glyph = icon,
            size = MacTokens.IconSize.base,
            tint = if (isSelected) colors.primaryText else colors.secondaryText,
        )
        Text(title, color = colors.primaryText, style = MacType.calloutSemibold)
        // The description is limited to one line so buttons in a row keep the same height. Longer
        // text is cut off with an ellipsis.
        Text(description, color = colors.tertiaryText, style = MacType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun DuplicateHandlingCard(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
) {
    SettingsCard(
        modifier = Modifier.tourTarget(SettingsTourTarget.DuplicateHandling),
        inset = MacTokens.Settings.cardInset,
    ) {
        DuplicateHandlingCardContent(policy, onChange)
    }
}

@Composable
private fun DuplicateFilePolicyPicker(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
    modifier: Modifier,
) {
    val colors = Mac.colors
    // List order sets the left-to-right segment order and the indices that the knob offset is
    // computed from.
    val options = listOf(
        DuplicateFileHandlingPolicy.REPLACE_IF_LARGER to "Keep Best",
        DuplicateFileHandlingPolicy.KEEP_BOTH to "Keep Both",
        DuplicateFileHandlingPolicy.ALWAYS_REPLACE to "Always Replace",
    )
    // indexOfFirst returns -1 for a policy not in the list; clamping to 0 makes the knob and radio
    // state fall back to "Keep Best" instead of an offset of minus one segment.
    val selectedIndex = options.indexOfFirst { it.first == policy }.coerceAtLeast(0)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(MacTokens.Button.compactHeight)
            .clip(CircleShape)
            .background(HubSheetColors.pickerTrack(colors)),
    ) {
        // Each option gets an equal share of the track, e.g. 300.dp wide with three options gives
        // 100.dp segments, and index 2 puts the knob at 200.dp. This matches the Row cells, which
        // use weight(1f).
        val segmentWidth = maxWidth / options.size
        // A change of policy slides the knob to the new segment with a light bounce instead of
        // jumping there.
        val indicatorOffset by animateDpAsState(
            targetValue = segmentWidth * selectedIndex,
            animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 500f),
            label = "duplicate_policy_indicator",
        )

        // The knob is declared before the Row, so it is drawn underneath the labels and only the
        // knob moves while the text stays put.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(segmentWidth)
                .height(MacTokens.Button.compactHeight)
                .clip(CircleShape)
                .background(HubSheetColors.pickerKnob(colors))
                .border(width = MacTokens.Border.thin, color = HubSheetColors.pickerKnobBorder(colors), shape = CircleShape),
        )

        Row(modifier = Modifier.fillMaxSize()) {
            options.forEachIndexed { index, (option, label) ->
                val selected = index == selectedIndex
                // The interaction source is remembered per position in the loop. This holds only
                // while the options list keeps a fixed order and length.
                val interaction = remember { MutableInteractionSource() }
                // Clicking the option that is already selected does nothing, so onChange only ever
                // receives a policy different from the current one.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selected,
                            interactionSource = interaction,
                            indication = null,
                            role = Role.RadioButton,
                            onClick = { if (!selected) onChange(option) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = colors.primaryText,
                        style = if (selected) MacType.calloutSemibold else MacType.callout,
                    )
                }
            }
        }
    }
}

/** Heading switch. */
@Composable
private fun HeadingSwitch(isOn: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The visible label is reused as the switch's accessibility description.
    OrgoSwitch(isOn, onChange, contentDescription = label)
}

@Composable
private fun AddRuleButton(title: String, onClick: () -> Unit) {
    SolidButton(
        label = title, onClick = onClick, size = SolidButtonSize.Compact,
        leading = FoldersGlyphs.plusCircleFill,
    )
}

/** Numbered priority badge: the rank on a filled rounded square. */
@Composable
private fun PriorityBadge(rank: Int, fill: Color, ink: Color) {
    // The square is a fixed size and the rank is shown unpadded, so a two-digit rank such as 10
    // must fit in the same space.
    Box(
        modifier = Modifier.size(NamingFoldersTokens.d22).clip(RoundedCornerShape(MacTokens.Corner.sm)).background(fill),
        contentAlignment = Alignment.Center,
    ) { Text(rank.toString(), style = MacType.monoCaption.copy(fontWeight = FontWeight.Bold), color = ink) }
}

/** Remembers a [Current] holder, re-created whenever [value] changes. */
@Composable
private fun <T> rememberCurrent(value: T): Current<T> = remember(value) { Current(value) }

/** Card for the new movie sort options. */
@Composable
private fun NewMovieSortCard(store: SettingsStore, v: FoldersValues, pick: () -> Unit) {
    val colors = Mac.colors
    SettingsCard(inset = MacTokens.Settings.cardInset) { newMovieSortCardBody(v, pick, store, colors, this) }
}

/** Compact, reorderable row for one category rule plus its destination folder line. */
@Composable
private fun CategoryRuleRowCompact(
    rule: MovieCategoryRule,
    priority: Int,
    isDragging: Boolean,
    isDimmed: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggle: (Boolean) -> Unit,
    drag: Modifier,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    // The drag modifier sits on the whole column, so the entire card acts as the drag target. The
    // handle glyph below carries no gesture of its own. The drag-state modifiers come before the
    // clip and background, so they wrap the clipped, tinted card rather than being clipped by it.
    Column(
        modifier = Modifier
            .dragReorderActive(isDragging, shape)
            .dragReorderLook(isDragging, isDimmed)
            .then(drag)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.subtleOverlay)
            .padding(MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Row 1: drag handle · priority badge · category icon · name · Edit · enabled · trash.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed-width slots keep the handle and icon columns lined up from one rule row to the
            // next, whatever the glyph size.
            Box(modifier = Modifier.width(NamingFoldersTokens.d16), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.line3Horizontal,
                    MacTokens.IconSize.sm,
                    colors.tertiaryText,
                )
            }
            PriorityBadge(
                rank = priority,
                fill = NamingFoldersColors.badgeBackground(colors),
                ink = NamingFoldersColors.badgeForeground(colors),
            )
            Box(modifier = Modifier.width(NamingFoldersTokens.d32), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(NamingFoldersTokens.d28)
                        .clip(CircleShape)
                        .background(colors.lightOverlay),
                    contentAlignment = Alignment.Center,
                ) {
                    MacGlyph(
                        FoldersGlyphs.category(rule.icon),
                        MacTokens.IconSize.md,
                        NamingFoldersColors.badgeForeground(colors),
                    )
                }
            }
            // The name and Edit take the leftover width, and a long name ellipsizes, so the switch
            // and trash keep their place at the trailing edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    rule.name,
                    style = MacType.bodyMedium,
                    color = colors.primaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // This adds to the row's spacedBy gap, so the space before Edit is twice the usual
                // spacing.
                Spacer(Modifier.width(MacTokens.Spacing.sm))
                LiquidGlassTextButton(
                    label = "Edit",
                    tooltip = "Edit category rule",
                    onClick = onEdit,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // This gate uses hasFolderPath, while the second row checks
                // targetDirectory.isNotEmpty(). The two conditions are kept separate here.
                if (rule.hasFolderPath) {
                    OrgoSwitch(
                        checked = rule.isEnabled,
                        onCheckedChange = onToggle,
                        contentDescription = rule.name,
                    )
                } else {
                    // Without a destination folder, turning the switch on asks for one; explain why on hover.
                    HelpTooltip("Set a destination folder before enabling") {
                        // This switch is pinned to unchecked, so the rule shows as off whatever
                        // rule.isEnabled holds.
                        OrgoSwitch(
                            checked = false,
                            onCheckedChange = onToggle,
                            enabled = true,
                            contentDescription = rule.name,
                        )
                    }
                }
            }
            TrashIconButton(
                tooltip = "Delete category rule",
                onClick = onDelete,
            )
        }
        // Row 2: destination path band or warning.
        if (rule.targetDirectory.isNotEmpty()) {
            // StartEllipsis drops the leading part of a long path, so the final folder stays
            // visible. For example, "/Volumes/Media/Movies/Action" may show as "…Movies/Action".
            Text(
                text = rule.targetDirectory,
                style = MacType.caption,
                color = colors.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.StartEllipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.sm))
                    .background(colors.inputFieldBackground)
                    .padding(MacTokens.Spacing.sm),
            )
        } else {
            // This shows when targetDirectory is empty and replaces the path band.
            Text(
                text = "Toggle on to select a destination folder",
                style = MacType.caption,
                color = NamingFoldersColors.warningText(colors),
                modifier = Modifier.padding(start = MacTokens.Spacing.xs),
            )
        }
    }
}

// A row that shows a genre sort rule's genres and target directory with edit and delete controls.
@Composable
private fun GenreRuleRow(rule: GenreSortRule, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = Mac.colors
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the fill also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this column the width left after the buttons are measured, so a long
        // path is held to that width and the controls keep their size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            // Genres are stored lowercase and shown capitalized, joined with a comma and space, so
            // ["rock", "jazz"] shows "Rock, Jazz"; an empty list shows "Any Genre" instead of a
            // blank line.
            val genresText = if (rule.genres.isEmpty()) "Any Genre" else
                rule.genres.joinToString(", ", transform = ::genreRuleLabel)
            Text(genresText, style = MacType.bodyMedium, color = colors.primaryText)
            // An empty directory shows a placeholder, which goes through the same path display as
            // a real directory.
            val dirText = rule.targetDirectory.ifEmpty { "No directory set" }
            MiddleTruncatedPath(dirText)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LiquidGlassTextButton(
                "Change", onClick = onEdit, tooltip = "Edit genre rule",
            )
            TrashIconButton(tooltip = "Delete genre rule", onClick = onDelete)
        }
    }
}

@Composable
private fun MovieRatingSortingCard(store: SettingsStore, v: FoldersValues) {
    // Tied to this composition, so coroutines launched from it are cancelled when the card leaves
    // the screen.
    val scope = rememberCoroutineScope()
    val current = rememberCurrent(v.ratingRules)
    // Drag and delete state stay in the card.
    MovieRatingSortingCard(v, store, scope, current)
}

/**
 * Compact rating-rule card: a drag-reorderable row with grip, priority badge, certification chips
 * and a delete button, followed by the target-folder picker or a "Select Folder" button.
 */
@Composable
private fun RatingRuleRowCompact(
    rule: MovieRatingRule,
    priority: Int,
    isDragging: Boolean,
    isDimmed: Boolean,
    onDelete: () -> Unit,
    onCertificationsChanged: (List<ContentCertification>) -> Unit,
    onSelectFolder: () -> Unit,
    drag: Modifier,
) {
    val colors = Mac.colors
    val cardShape = RoundedCornerShape(MacTokens.Corner.base)

    // The drag-reorder modifiers come before `clip`, so whatever they draw stays outside the
    // card's rounded clip. `padding` comes after `background`, so the fill reaches the card's
    // edges and the padding only insets the content.
    val card =
        Modifier
            .dragReorderActive(isDragging, RoundedCornerShape(MacTokens.Corner.sm))
            .dragReorderLook(isDragging, isDimmed)
            .then(drag)
            .fillMaxWidth()
            .clip(cardShape)
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md)

    Column(card, verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
        // Row 1 — grip · priority badge · star · certification chips · Spacer · trash
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // A fixed-width box keeps the badge and chips at the same horizontal offset on every
            // card, whatever the glyph's own width.
            Box(Modifier.width(NamingFoldersTokens.d16), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.line3Horizontal,
                    MacTokens.IconSize.sm,
                    colors.tertiaryText,
                )
            }
            PriorityBadge(priority, NamingFoldersColors.mediumOverlay(colors), colors.ink())
            Box(Modifier.width(NamingFoldersTokens.d20), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.starFill,
                    MacTokens.IconSize.smPlus,
                    NamingFoldersColors.warningText(colors),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.Top) {
                // Every certification gets a chip, in `entries` order, whether or not the rule
                // includes it. The selection is shown per chip rather than by filtering.
                for (cert in ContentCertification.entries) {
                    val isSel = cert in rule.certifications
                    // Toggles this certification in the rule's list.
                    CertificationChip(cert, isSel) {
                        // Membership is checked again at click time, and a certification is only
                        // appended when absent. Toggling therefore never adds a duplicate, though
                        // new entries land at the end of the list rather than in `entries` order.
                        onCertificationsChanged(
                            if (cert in rule.certifications) rule.certifications - cert
                            else rule.certifications + cert,
                        )
                    }
                }
            }
            // The weighted spacer takes up the leftover width, which pins the trash button to the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            TrashIconButton("Delete rating rule", onClick = onDelete)
        }
        // Row 2 — the chosen folder's picker row, or a plain button until a folder is chosen.
        if (rule.targetDirectory.isNotEmpty()) {
            DirectoryPickerRow(
                rule.targetDirectory,
                onSelect = onSelectFolder,
                onClear = {},
            )
        } else {
            SolidButton("Select Folder", onSelectFolder, size = SolidButtonSize.Compact)
        }
    }
}

private fun pickDirectory(
    scope: CoroutineScope,
    store: SettingsStore,
    kind: DirectoryKind,
) {
    // Picking runs in scope's coroutine, so the caller returns at once and the pick ends if the
    // scope is cancelled.
    scope.launch { selectAndStoreDirectory(store, kind) }
}

private fun editGenreRule(
    navigator: SettingsPaneNavigator,
    store: SettingsStore,
    rule: GenreSortRule,
) = navigator.push(SettingsPage(title = "Genre Rule") { editGenreRuleLambda2(store, rule, navigator) })

private fun editCategoryRule(
    navigator: SettingsPaneNavigator,
    store: SettingsStore,
    rule: MovieCategoryRule,
) = navigator.push(SettingsPage(title = categoryRulePageTitle(rule)) { editCategoryRuleLambda3(rule, store, navigator) })

// Replaces the rating rule with the given id by its transformed copy.
internal fun updateMovieRatingRule(store: SettingsStore, id: String, transform: (MovieRatingRule) -> MovieRatingRule) {
    // map keeps list order and size. Every rule with a matching id is transformed, and with no
    // match the unchanged list is still reassigned.
    store.movieRatingRules =
        store.movieRatingRules.map { rule -> if (rule.id == id) transform(rule) else rule }
}

private fun setAutoMoveMoviesCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveMovies = value }

private fun setAutoMoveSeriesCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveSeries = value }

private fun updateTvSubfolders(
    store: SettingsStore,
    series: Boolean,
    season: Boolean,
) {
    // Both flags are written on every change, so onChange must pass the current value of the one
    // not edited.
    store.createSeriesSubfolderForTV = series
    store.createSeasonSubfolderForTV = season
}

@Composable
private fun destinationFoldersTvSubfolders(
    v: FoldersValues,
    store: SettingsStore,
) {
    // remember(store) keeps one onChange lambda across recompositions and builds a new one only
    // when the store changes.
    val update = remember(store) { { s: Boolean, se: Boolean -> updateTvSubfolders(store, s, se) } }
    // Only the TV subfolder settings are marked as the QuickSetup tour target.
    SeriesSubfolderSettings(
        createSeriesSubfolder = v.seriesSubfolderTV,
        createSeasonSubfolder = v.seasonSubfolderTV,
        onChange = update,
        modifier = Modifier.tourTarget(SettingsTourTarget.QuickSetup),
    )
}

private fun setAutoMoveAnimeCallback(
    store: SettingsStore,
    value: Boolean,
) { store.autoMoveAnime = value }

private fun updateAnimeSubfolders(
    store: SettingsStore,
    series: Boolean,
    season: Boolean,
) {
    store.createSeriesSubfolderForAnime = series
    store.createSeasonSubfolderForAnime = season
}

@Composable
private fun destinationFoldersAnimeSubfolders(
    v: FoldersValues,
    store: SettingsStore,
) {
    val update = remember(store) { { s: Boolean, se: Boolean -> updateAnimeSubfolders(store, s, se) } }
    // Unlike the TV section, this passes its own folder name and sample filenames. The TV section
    // leaves them at their defaults.
    SeriesSubfolderSettings(
        createSeriesSubfolder = v.seriesSubfolderAnime,
        createSeasonSubfolder = v.seasonSubfolderAnime,
        onChange = update,
        exampleRootFolder = "Anime",
        exampleSeriesName = "Naruto",
        exampleFileName = "Naruto - S01E01 - Enter: Naruto Uzumaki!.mkv",
        exampleFlatFileName = "Naruto - S01E01.mkv",
    )
}

/**
 * Folder choice is handed to the caller through pick, which only learns the DirectoryKind. Toggles
 * and clearing write straight to the store.
 */
@Composable
private fun DestinationFoldersCard(store: SettingsStore, v: FoldersValues, pick: (DirectoryKind) -> Unit) {
    SettingsCard {
        SettingsCardTitle("Destination Folders", MacGlyphs.folder)
        Column(Modifier.fillMaxWidth()) {
            PaneNote("Renamed files are moved here. Each media type has its own folder.", Modifier.padding(bottom = MacTokens.Spacing.md))
            // Arguments are positional: toggle state, its setter, current folder, then the pick
            // and clear callbacks. Every callback in a row must use that row's DirectoryKind.
            OrganizationSettingRow(
                "Movies",
                "Move movies after renaming. Turning this on asks where.",
                v.autoMoveMovies,
                { setAutoMoveMoviesCallback(store, it) },
                v.moviesFolder,
                { pick(DirectoryKind.Movie) },
                { clearDirectory(store, DirectoryKind.Movie) },
                modifier = Modifier.tourTarget(SettingsTourTarget.MoviesDestination),
            )
            // Dividers sit only between rows, never after the last.
            InsetDividerTop()
            OrganizationSettingRow(
                "TV Shows",
                "Move TV show episodes after renaming. Turning this on asks where.",
                v.autoMoveSeries,
                { setAutoMoveSeriesCallback(store, it) },
                v.seriesFolder,
                { pick(DirectoryKind.Series) },
                { clearDirectory(store, DirectoryKind.Series) },
                modifier = Modifier.tourTarget(SettingsTourTarget.TvShowsDestination),
            ) { destinationFoldersTvSubfolders(v, store) }
            InsetDividerTop()
            // Only the Movies and TV Shows rows are tour targets.
            OrganizationSettingRow(
                "Anime",
                "Move anime episodes after renaming. Turning this on asks where.",
                v.autoMoveAnime,
                { setAutoMoveAnimeCallback(store, it) },
                v.animeFolder,
                { pick(DirectoryKind.Anime) },
                { clearDirectory(store, DirectoryKind.Anime) },
            ) { destinationFoldersAnimeSubfolders(v, store) }
        }
    }
}

// Turning the setting on without a folder asks for a folder instead.
private fun toggleChanged(
            enabled: Boolean,
            renamed: String?,
            pickFolder: () -> Unit,
            onEnabledChange: (Boolean) -> Unit,
        ) {
            // The toggle is not reported as on here: with no folder chosen yet, turning it on only
            // opens the picker. Turning it off always reaches onEnabledChange, with or without a
            // folder.
            if (enabled && renamed == null) {
                pickFolder()
            } else {
                onEnabledChange(enabled)
            }
        }

@Composable
private fun RowScope.TitleAndNote(
    colors: MacPalette,
    title: String,
    note: String,
) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        Text(
            text = title,
            color = colors.primaryText,
            style = MacType.bodyBold,
        )
        PaneNote(note)
    }
}

@Composable
private fun RowScope.FolderWellRow(
    path: String,
    clearLabel: String,
    onChange: () -> Unit,
    onClear: () -> Unit,
) {
    // weight(1f) gives the path whatever width the buttons leave, so the buttons keep their
    // natural size. Weight is only available through the RowScope receiver.
    MiddleTruncatedPath(
        path = path,
        modifier = Modifier.weight(1f),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiquidGlassTextButton(label = "Change", tooltip = "Change folder location", onClick = onChange)
        // clearLabel is lowercased because it sits mid-sentence in the spoken label.
        LiquidGlassTextButton(
            label = "Clear",
            tooltip = "Stop moving ${clearLabel.lowercase()}. The folder and its files stay as they are.",
            onClick = onClear,
        )
    }
}

@Composable
private fun RowScope.FolderStatusRow(
    isSubOn: Boolean,
    subLabel: String,
    colors: MacPalette,
    onChange: () -> Unit,
) {
    Text(
        text = if (isSubOn) {
            "No folder chosen. Renamed files stay where they are."
        } else {
            "Turn on $subLabel to choose a folder."
        },
        modifier = Modifier.weight(1f),
        color = if (isSubOn) colors.secondaryText else colors.tertiaryText,
        style = MacType.caption,
    )
    // The button stays disabled until the sub-setting is on, matching the tertiary hint text.
    LiquidGlassTextButton(
        label = "Select Folder",
        tooltip = if (isSubOn) {
            "Choose a folder"
        } else {
            "Turn on $subLabel to choose a folder"
        },
        enabled = isSubOn,
        onClick = onChange,
    )
}

private inline fun movieSortPriorityCardSelect(feature: MovieSortFeature, dragging: MutableState<MovieSortFeature?>, it: Boolean) {
    // true marks this feature as the one being dragged; false clears it.
    dragging.value = if (it) feature else null
}

// Moves the feature one step in the given direction; false when it can't move.
private inline fun movieSortPriorityCardMove(
    current: MutableState<List<MovieSortFeature>>,
    feature: MovieSortFeature,
    onChange: (List<MovieSortFeature>) -> Unit,
    direction: Int,
): Boolean {
    // A feature not in the list gives index -1; on a null result the state is untouched and
    // onChange is not called.
    val moved = current.value.movedOne(current.value.indexOf(feature), direction) ?: return false
    // The local state is updated before onChange sees the new order.
    current.value = moved
    onChange(moved)
    return true
}

/**
 * Shows the sort features in priority order, with the first entry as the highest priority. Every
 * reorder hands onChange the whole new list.
 */
@Composable
internal fun MovieSortPriorityCard(
    priority: List<MovieSortFeature>,
    onChange: (List<MovieSortFeature>) -> Unit,
) {
    val colors: MacPalette = Mac.colors
    // The row currently being dragged, or null when no drag is in progress.
    var dragging: MovieSortFeature? by remember { mutableStateOf(null) }
    // onSwap reads current rather than priority, so a drag callback kept from an earlier
    // composition still reorders the latest list after each onChange during the same gesture.
    val current by rememberUpdatedState(priority)
    SettingsCard {
        SettingsCardTitle("Movie Sorting Priority", FoldersGlyphs.arrowUpArrowDown)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote(
                "Drag to set the order movies are evaluated. The highest-priority rule that matches wins; the rest are skipped.",
            )
            // This xs gap is also added to dragPriorityRowHeight as the reorderDrag step, so
            // changing one without the other puts drag steps out of step with the rows.
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                priority.forEachIndexed { index, feature ->
                    val shape = RoundedCornerShape(MacTokens.Corner.sm)
                    // Each row is keyed by its feature. While a drag is active, the dragged row is
                    // highlighted and every other row is dimmed. onSwap reports false and skips
                    // onChange when movedOne returns null.
                    Row(
                        modifier = Modifier
                            .dragReorderActive(isDragging = dragging == feature, shape = shape)
                            .dragReorderLook(
                                isDragging = dragging == feature,
                                isDimmed = dragging != null && dragging != feature,
                            )
                            .reorderDrag(
                                key = feature,
                                step = NamingFoldersTokens.dragPriorityRowHeight + MacTokens.Spacing.xs,
                                vertical = true,
                                onActive = { dragging = if (it) feature else null },
                                onSwap = { direction ->
                                    val reordered = current.movedOne(current.indexOf(feature), direction)
                                    if (reordered != null) onChange(reordered)
                                    reordered != null
                                },
                            )
                            .fillMaxWidth()
                            .clip(shape)
                            .background(colors.subtleOverlay)
                            .padding(MacTokens.Spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed-width glyph boxes keep the badges and text lined up across rows
                        // even when glyph widths differ.
                        Box(modifier = Modifier.width(NamingFoldersTokens.d16), contentAlignment = Alignment.Center) {
                            MacGlyph(
                                glyph = FoldersGlyphs.line3Horizontal,
                                size = MacTokens.IconSize.xsPlus,
                                tint = colors.tertiaryText,
                            )
                        }
                        // The rank is one-based, so the first row shows 1.
                        PriorityBadge(
                            rank = index + 1,
                            fill = NamingFoldersColors.mediumOverlay(colors),
                            ink = NamingFoldersColors.badgeForeground(colors),
                        )
                        Box(modifier = Modifier.width(NamingFoldersTokens.d20), contentAlignment = Alignment.Center) {
                            MacGlyph(
                                glyph = FoldersGlyphs.sortFeature(feature.icon),
                                size = MacTokens.IconSize.smPlus,
                                tint = NamingFoldersColors.iconAccent(colors),
                            )
                        }
                        // The weight lets the text column take whatever width the fixed-size
                        // leading items leave.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                        ) {
                            Text(
                                text = feature.displayName,
                                color = colors.primaryText,
                                style = MacType.bodySemibold,
                            )
                            Text(
                                text = feature.summary,
                                color = colors.tertiaryText,
                                style = MacType.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}

// The New Movie sort rule switch and the row of controls that sets how many recent
// years of movies are moved to their own sort.
@Composable
private fun NewMovieSortSwitch(v: FoldersValues, pick: () -> Unit, store: SettingsStore) {
    // The switch reads as off whenever no target folder is set, even if the rule flag is saved as
    // enabled.
    val on = v.enableNewMovieRule && v.newMovieFolder != null
    // Turning the rule on without a target folder asks for one first.
    HeadingSwitch(on, "Sort new movies separately", remember(v, pick, store) { { b: Boolean ->
        if (b) { if (v.newMovieFolder == null) pick() else store.enableNewMovieRule = true }
        else store.enableNewMovieRule = false
    } })
}

@Composable
private fun AnimatedVisibilityScope.NewMovieYearsRow(
    colors: MacPalette,
    v: FoldersValues,
    store: SettingsStore,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Move movies released in the last", color = colors.secondaryText, style = MacType.bodyMedium)
        // The stepper allows 0 to 5 years, and 0 reads as "current year" rather than "0 years".
        // For example, 1 shows "1 year" and 3 shows "3 years".
        OrgoStepper(
            value = v.recentMovieYears,
            range = 0..5,
            onValueChange = remember(store) { { y: Int -> store.recentMovieYears = y } },
            label = "Years",
            format = remember { { n: Int -> if (n == 0) "current year" else "$n year" + if (n > 1) "s" else "" } },
            decrementLabel = "Fewer years",
            incrementLabel = "More years",
        )
        // The weighted spacer takes the leftover width, which keeps the label and stepper packed
        // at the start of the row.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun newMovieSortCardBody(
    v: FoldersValues, pick: () -> Unit, store: SettingsStore,
    colors: MacPalette, settingsCard: ColumnScope
) {
    SettingsCardTitle("Sort New Movies Separately", FoldersGlyphs.sparkles) {
        NewMovieSortSwitch(v, pick, store)
    }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneNote("Recently released movies are moved to a folder you pick.")
        val folder = v.newMovieFolder
        if (folder == null) {
            // No folder yet: offer the picker only while the rule is on.
            if (v.enableNewMovieRule) {
                SolidButton("Select Folder", pick, size = SolidButtonSize.Compact)
            }
        } else {
            // Once a folder is set, its row stays visible even while the rule is off.
            DirectoryPickerRow(folder, pick) { clearDirectory(store, DirectoryKind.NewMovieRule) }
        }
        AnimatedVisibility(
            visible = v.enableNewMovieRule,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            NewMovieYearsRow(colors, v, store)
        }
    }
}

private fun toggleCategoryRules(
    store: SettingsStore,
    on: Boolean,
) { store.enableMovieCategoryRules = on }

@Composable
private fun movieCategorySortingCardBody(
    v: FoldersValues, store: SettingsStore,
) {
    HeadingSwitch(
        isOn = v.enableCategoryRules,
        label = "Sort movies by category",
    ) {
        toggleCategoryRules(store, it)
    }
}

private fun onDeleteRule(rule: MovieCategoryRule, deleting: MutableState<String?>) {
    setDeletingRule(deleting, rule.id)
}

private fun onRuleEnabledChanged(
    rule: MovieCategoryRule,
    scope: CoroutineScope,
    store: SettingsStore,
    on: Boolean,
) {
    // Turning on a rule that has no folder path does not write the enabled flag here; it launches
    // chooseCategoryDestination in the coroutine scope instead.
    if (on && !rule.hasFolderPath) {
        scope.launch { chooseCategoryDestination(store, rule) }
    } else {
        store.movieCategoryRules =
            store.movieCategoryRules.map {
                // Only the entry with this rule's id changes, and the rest of the list keeps its
                // order.
                if (it.id == rule.id) it.copy(isEnabled = on) else it
            }
    }
}

private fun onRuleDragChanged(rule: MovieCategoryRule, dragging: MutableState<String?>, on: Boolean) {
    // Ending a drag stores null, so no rule stays marked as dragging.
    setDraggingRule(dragging, if (on) rule.id else null)
}

private fun moveRule(
    current: Current<List<MovieCategoryRule>>,
    store: SettingsStore,
    rule: MovieCategoryRule,
    direction: Int,
): Boolean {
    val list = current.value
    val index = list.indexOfFirst { it.id == rule.id }
    // When movedOne gives null, neither the held list nor the store is touched, and the caller
    // gets false.
    val moved = list.movedOne(index, direction) ?: return false
    // The held list is updated before the store so both carry the same new order.
    current.value = moved
    store.movieCategoryRules = moved
    return true
}

@Composable
private fun newMovieSortCardRecompose(store: SettingsStore, v: FoldersValues, pick: () -> Unit) {
    NewMovieSortCard(store, v, pick)
}

// Card for sorting movies into category folders: the rule list, per-rule rows with drag
// reordering, deletion confirmation, and the button that adds a custom rule.
@Composable private fun MovieCategorySortingCard(store: SettingsStore, v: FoldersValues, edit: (MovieCategoryRule) -> Unit) {
    val scope = rememberCoroutineScope()
    val current = Current(v.categoryRules)
    // Holds the id of the rule being dragged, or null when no drag is active.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Holds a single id, so at most one delete confirmation is open at a time.
    var deleting by remember { mutableStateOf<String?>(null) }
    SettingsCard {
        SettingsCardTitle("Movie Category Sorting", FoldersGlyphs.SquareGrid2x2) { movieCategorySortingCardBody(v, store) }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote(
                "Sort movies into category folders by keyword. Each category has keywords, and a movie that matches one " +
                    "goes to that folder. Rules are checked in order; the first match wins.",
            )
            // When rules are disabled the list and add button are hidden, but the title toggle
            // stays.
            if (v.enableCategoryRules) {
                DragReorderHint()
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    // Rows are keyed by rule id, so each row's state follows its rule when the
                    // list is reordered.
                    v.categoryRules.forEachIndexed { index, rule ->
                        key(rule.id) {
                            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                                // The number shown is the 1-based position, which is also the
                                // order rules are checked in. While any row is dragged, the other
                                // rows are dimmed. A drag moves the rule one slot per step.
                                CategoryRuleRowCompact(
                                    rule = rule,
                                    priority = index + 1,
                                    isDragging = dragging == rule.id,
                                    isDimmed = dragging != null && dragging != rule.id,
                                    onEdit = { edit(rule) },
                                    onDelete = { deleting = rule.id },
                                    onToggle = { enabled -> onRuleEnabledChanged(rule, scope, store, enabled) },
                                    drag = Modifier.reorderDrag(
                                        key = rule.id,
                                        // Row height plus the gap between rows: the stride of one rule slot.
                                        step = NamingFoldersTokens.dragRuleRowHeight + MacTokens.Spacing.xs,
                                        vertical = true,
                                        onActive = { active -> dragging = if (active) rule.id else null },
                                        onSwap = { direction -> moveRule(current, store, rule, direction) },
                                    ),
                                )
                                // The confirmation sits directly under its own row. Cancelling
                                // only clears the pending id, leaving the rules untouched.
                                if (deleting == rule.id) {
                                    OrgoInlineConfirmation(
                                        message = "Delete the ${rule.name} rule? It is permanently removed.",
                                        confirmTitle = "Delete Rule",
                                        onCancel = { deleting = null },
                                        onConfirm = {
                                            store.movieCategoryRules = store.movieCategoryRules.filterNot { it.id == rule.id }
                                            deleting = null
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // The new rule goes to the editor rather than straight into the store.
                AddRuleButton(
                    title = "Add Custom Rule",
                    onClick = { edit(MovieCategoryRule(categoryType = MovieCategoryType.CUSTOM, name = "Custom Rule")) },
                )
            }
        }
    }
}

@Composable
private fun CategoryRuleToggle(rule: MovieCategoryRule, onToggle: (Boolean) -> Unit) {
    OrgoSwitch(
        rule.isEnabled,
        onToggle,
        contentDescription = rule.name,
    )
}


@Composable
private fun GenreSortingSwitch(v: FoldersValues, store: SettingsStore) {
    // Remembered per store so the same lambda survives recomposition; a new store gets a new
    // lambda that writes to it.
    val onChange = remember(store) { { b: Boolean -> store.enableGenreSortRules = b } }
    // The switch shows the value from v, not from the store it writes to.
    HeadingSwitch(v.enableGenreRules, "Sort movies by genre", onChange)
}


// Marks the rule as the one pending deletion.
private fun deleteGenreRule(rule: GenreSortRule, deleting: MutableState<String>) {
    setGenreDeleting(deleting, rule.id)
}

/** Content of the Movie Genre Sorting card: title, note, the genre rules and the add button. */
@Composable
private fun ColumnScope.GenreSortingCardBody(
    values: FoldersValues,
    store: SettingsStore,
    edit: (GenreSortRule) -> Unit,
    deleting: MutableState<String?>,
) {
    SettingsCardTitle("Movie Genre Sorting", FoldersGlyphs.theatermasks) {
        GenreSortingSwitch(v = values, store = store)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        PaneNote("Create rules that sort movies into folders by genre. A movie that matches a rule goes to that rule's folder.")

    // With genre rules off, the list and add button are hidden; only the note above stays.
    if (values.enableGenreRules) {
        if (values.genreRules.isEmpty()) {
            PaneNote("No genre sorting rules have been added.", Modifier.padding(vertical = MacTokens.Spacing.sm))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
                // Keying by id keeps each row's remembered handlers with its rule when rules are
                // removed or reordered.
                values.genreRules.forEach { rule ->
                    key(rule.id) {
                        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
                            // Handlers are remembered per rule.
                            val onEdit = remember(edit, rule) { { edit(rule) } }
                            // Records the id rather than the rule, so the prompt stays tied to the
                            // rule even if its other fields change.
                            val onDelete = remember(rule) { { deleting.value = rule.id } }
                            GenreRuleRow(rule, onEdit = onEdit, onDelete = onDelete)
                            // Only the row whose id matches the pending delete shows the
                            // confirmation, so at most one prompt is open at a time.
                            if (deleting.value == rule.id) {
                                val cancelDelete = remember { { deleting.value = null } }
                                val confirmDelete = remember(store, rule) {
                                    {
                                        // Writes back the full list minus every rule with this id,
                                        // then clears the pending id so the prompt closes.
                                        store.genreSortRules = store.genreSortRules.filter { it.id != rule.id }
                                        deleting.value = null
                                    }
                                }
                                OrgoInlineConfirmation(
                                    message = "Delete this genre rule? It is permanently removed.",
                                    confirmTitle = "Delete Rule",
                                    onCancel = cancelDelete,
                                    onConfirm = confirmDelete,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Hands a new rule with no genres to the editor.
        val addNewRule = remember(edit) { { edit(GenreSortRule(genres = emptyList())) } }
        AddRuleButton("Add Genre Rule", addNewRule)
    }
    }
}

// Lowercases a word, then uppercases its first character.
private fun swiftCapitalizedWord(s: String): CharSequence = s.lowercase().let { w ->
    if (w.isEmpty()) w else w[0].toString().uppercase() + w.substring(1)
}

private fun genreRuleLabel(g: String): CharSequence = g.swiftCapitalized()

@Composable
private fun movieRatingHeading(v: FoldersValues, store: SettingsStore) =
    HeadingSwitch(v.enableRatingRules, "Sort movies by rating", remember(store) { { it: Boolean -> store.enableMovieRatingRules = it } })

private fun deleteMovieRatingRule(r: MovieRatingRule, deleting: MutableState<String?>) =
    setMovieRatingDeleting(deleting, r.id)

private fun applyMovieRatingCertificates(r: MovieRatingRule, store: SettingsStore, selected: List<ContentCertification>) =
    updateMovieRatingRule(store, r.id) { it.copy(certifications = selected) }

/**
 * When hovering ends, the dragging id is cleared to null.
 */
private fun setMovieRatingDraggingRule(r: MovieRatingRule, dragging: MutableState<String?>, hovering: Boolean) =
    setMovieRatingDragging(dragging, if (hovering) r.id else null)

// Moves the rule one step in the given direction; false when it cannot move.
private fun moveMovieRatingRule(
    current: Current<List<MovieRatingRule>>, store: SettingsStore,
    rule: MovieRatingRule, delta: Int,
): Boolean {
    val rules = current.value
    val idx = rules.indexOfFirst { it.id == rule.id }
    // indexOfFirst gives -1 when the rule is no longer in the list; a null from movedOne returns
    // false before the state or the store is touched.
    val next = rules.movedOne(idx, delta) ?: return false
    current.value = next
    store.movieRatingRules = next
    return true
}

/** Pill-shaped toggle chip for one content certification; accent-filled and outlined when selected. */
@Composable
private fun CertificationChip(cert: ContentCertification, isSelected: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    val bg = if (isSelected) colors.accentFill else colors.subtleOverlay
    val fg = if (isSelected) colors.onFill else colors.ink()
    // Clip comes before background so the fill stays pill-shaped.
    Text(
        text = cert.displayName,
        color = fg,
        style = MacType.bodySemibold,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .then(if (isSelected) Modifier.border(MacTokens.Border.thin, colors.accentFill, CircleShape) else Modifier)
            .clickable(
                interactionSource = androidx.compose.runtime.remember {
                    // Remembered so the same interaction source survives recomposition; with
                    // indication set to null, presses show no ripple, and the selected fill alone
                    // signals state.
                    androidx.compose.foundation.interaction.MutableInteractionSource()
                },
                indication = null,
                role = androidx.compose.ui.semantics.Role.Checkbox,
                onClick = onClick,
            )
            .semantics {
                // Screen readers get the certification's description here, while the chip displays
                // only its name.
                contentDescription = cert.description
                // Pairs with the Checkbox role so assistive tech announces whether this
                // certification is on.
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xs),
    )
}

// Animated nested content of an organization setting row, set slightly apart from the row above.
@Composable
private fun AnimatedVisibilityScope.OrganizationSettingRowContent(nested: @Composable () -> Unit) {
    Box(
        modifier = Modifier.padding(top = MacTokens.Spacing.xs),
    ) {
        nested()
    }
}

@Composable
private fun ColumnScope.DuplicateHandlingCardContent(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
) {
    SettingsCardTitle("Duplicate Handling", FoldersGlyphs.rectangleOnRectangle)
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        PaneNote("What happens when a renamed file conflicts with an existing file.")
        // This xs top padding adds to the column's md spacing, so the picker sits further below
        // the note than the column's other items sit from each other.
        DuplicateFilePolicyPicker(
            policy = policy,
            onChange = onChange,
            modifier = Modifier.padding(top = MacTokens.Spacing.xs),
        )
        AnimatedContent(
            targetState = policy,
            transitionSpec = {
                fadeIn() togetherWith fadeOut()
            },
        ) { currentPolicy -> FoldersPaneSingletons.`lambda$491274240`(this, currentPolicy) }
    }
}

/**
 * Marks a preset button as selected in the semantics tree, so accessibility services can report
 * which preset is active.
 */
private fun SemanticsPropertyReceiver.presetButtonSemantics(isSelected: Boolean) {
    selected = isSelected
}

/**
 * Reports a policy picker option's selected state to accessibility services, the same way the
 * preset buttons do.
 */
private fun SemanticsPropertyReceiver.duplicateFilePolicyPickerSemantics(isSelected: Boolean) {
    selected = isSelected
}

// Card that lists the movie rating rules and lets the user reorder, edit, delete and add them.
@Composable
private fun MovieRatingSortingCard(v: FoldersValues, store: SettingsStore, scope: CoroutineScope, current: Current<List<MovieRatingRule>>) {
    // Id of the rule being dragged, or null when nothing is dragged; it highlights that row and
    // marks every other row.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Id of the rule awaiting delete confirmation, so at most one confirmation shows at a time.
    var deleting by remember { mutableStateOf<String?>(null) }

    SettingsCard {
        SettingsCardTitle("Movie Rating Sorting", FoldersGlyphs.star) { movieRatingHeading(v, store) }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote("Sort movies into folders by content rating (G, PG, PG-13, R, NC-17). Rules are checked in order; the first match wins.")
            // Switching off only hides the rules; they stay in the store.
            if (v.enableRatingRules) {
                // Reordering needs at least two rules.
                if (v.ratingRules.size > 1) DragReorderHint()
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    v.ratingRules.forEachIndexed { index, rule ->
                        // Keyed by rule id so rows keep their state while being reordered
                        key(rule.id) {
                            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                                // The drag step is one row height plus the xs gap between rows, so
                                // a drag distance maps onto whole row slots. Edits and moves
                                // rewrite store.movieRatingRules by id, leaving the other rules
                                // untouched.
                                RatingRuleRowCompact(
                                    rule, index + 1, dragging == rule.id, dragging != null && dragging != rule.id, { deleting = rule.id }, { ratings -> store.movieRatingRules = store.movieRatingRules.map { if (it.id == rule.id) it.copy(certifications = ratings) else it } },
                                    { scope.launch { chooseRatingDestination(store, rule) } },
                                    drag = Modifier.reorderDrag(rule.id,
                                        NamingFoldersTokens.dragRuleRowHeight + MacTokens.Spacing.xs,
                                        true,
                                        onActive = { active -> dragging = if (active) rule.id else null },
                                    ) { dv -> moveMovieRatingRule(current, store, rule, dv) },
                                )
                                // Removal matches by id, and clearing deleting afterwards closes
                                // the prompt.
                                if (deleting == rule.id) OrgoInlineConfirmation("Delete this rating rule? It is permanently removed.", "Delete Rule", { deleting = null }, { store.movieRatingRules = store.movieRatingRules.filterNot { it.id == rule.id }; deleting = null })
                            }
                        }
                    }
                }
                // The new default rule is appended, so it is checked last.
                AddRuleButton("Add Rating Rule") { store.movieRatingRules = store.movieRatingRules + MovieRatingRule() }
            }
        }
    }
}
