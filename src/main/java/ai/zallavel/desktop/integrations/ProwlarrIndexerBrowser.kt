package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.discover.OrgoSearchField
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            service = deps.prowlarr,
            connection = connection,
            scope = scope,
            // Let the app linker reconcile the linked apps.
            reconcileApps = { deps.appLinker.reconcile() },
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
            SettingsFormFooter { ProwlarrIndexerBrowserFooter(onBack, onDismiss) }
        }
    }
}

/** Search field and the protocol, privacy and category pickers over the view model's filters. */
@Composable
private fun FilterBar(viewModel: ProwlarrIndexerBrowserViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        OrgoSearchField(
            placeholder = "Search indexers...",
            text = viewModel.searchText,
            onTextChange = { updateSearchText(viewModel, it) },
            modifier = Modifier.weight(1f),
        )
        OrgoOptionPicker(IndexerProtocolFilter.entries.map { it to it.label }, viewModel.protocolFilter, { viewModel.protocolFilter = it })
        OrgoOptionPicker(IndexerPrivacyFilter.entries.map { it to it.label }, viewModel.privacyFilter, { viewModel.privacyFilter = it })
        OrgoOptionPicker(IndexerCategoryFilter.entries.map { it to it.label }, viewModel.categoryFilter, { viewModel.categoryFilter = it })
    }
}

// Divider followed by a row of actions pushed to the trailing edge.
@Composable
private fun SettingsFormFooter(actions: @Composable () -> Unit) {
    // Top padding sm separates the footer from content above; spacedBy md sets the gap between
    // divider and action row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // The weighted spacer absorbs all leftover width, pushing the actions to the trailing
            // edge; spacedBy still adds an md gap before the first action.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}

@Composable
private fun Spinner(size: Dp) {
    OnboardingSpinner(size)
}

@Composable private fun CircleFillGlyph(glyph: ImageVector, size: Dp, tint: Color) {
    // The circle is 1.2× the requested size and the glyph 0.6×, so the glyph spans half the
    // circle. For example, a 20dp size gives a 24dp circle with a 12dp glyph.
    Box(modifier = Modifier.size(size * 1.2f).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
        // The glyph uses onFill rather than the tint so it stays visible against the tinted
        // background.
        MacGlyph(glyph, size * 0.6f, Mac.colors.onFill)
    }
}

@Composable private fun HeaderSection(viewModel: ProwlarrIndexerBrowserViewModel) {
    val c = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        Text(
            "View and manage indexer configurations from your Prowlarr instance. " +
            "Indexers are used by Radarr and Sonarr to look up media metadata.",
            style = MacType.callout,
            color = c.secondaryText,
        )
        // The count badge only shows once indexers have loaded without error.
        if (!viewModel.isLoading && viewModel.loadError == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                // An empty list still renders as "0 added".
                SchemaBadge("${viewModel.existingDefinitionNames.size} added", c.signal(SignalHue.Green))
            }
        }
    }
}

// Pill-shaped badge: a small circled checkmark with a caption beside it, tinted with [color].
@Composable
private fun SchemaBadge(text: String, color: Color) {
    // Clip comes before background so the 15% tint fills the pill shape; padding comes after it,
    // so the tint extends under the padding.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is 1.2 times the extra-small icon size and the glyph inside is 0.6 times, so
        // the checkmark spans half the ring's diameter.
        Box(
            modifier = Modifier
                .size(MacTokens.IconSize.xs * 1.2f)
                .border(MacTokens.Border.base, color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.xs * 0.6f, color)
        }
        // The caption uses the full-strength color, against the faint 15% fill.
        Text(text = text, color = color, style = MacType.captionMedium)
    }
}

// Card with the button that adds all recommended sources not yet added,
// followed by a note on what counts as recommended. Hidden while loading or on error.
@Composable
private fun ExpressActionBar(
    viewModel: ProwlarrIndexerBrowserViewModel,
    scope: CoroutineScope,
) {
    if (viewModel.isLoading || viewModel.loadError != null) return
    val c = Mac.colors
    // Read once so the count label and the enabled check come from the same list in this
    // composition.
    val visible = viewModel.recommendedNotAdded
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(c.cardBackground)
                .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is null when nothing is left to add, so "(0)" is never passed. The button
            // is enabled only while bulkAddState is Idle, so a second bulk add cannot start until
            // the current one is done.
            AddRecommendedButton(
                countText = if (visible.isNotEmpty()) "(${visible.size})" else null,
                enabled = visible.isNotEmpty() && viewModel.bulkAddState == BulkAddState.Idle,
                onClick = { scope.launch { prowlarrExpressAddBulk(viewModel) } },
            )
            // Takes the leftover width so the button keeps its natural size at the start of the
            // row.
            Spacer(Modifier.weight(1f))
        }
        Text(
            text = "Recommended: public, torrent-based sources with Movies or TV categories " +
                "in English.",
            color = c.tertiaryText,
            style = MacType.callout,
        )
    }
}

// Pill-shaped "Add Recommended" button with hover tint, press scale and an optional count.
@Composable
private fun AddRecommendedButton(
  countText: String?,
  enabled: Boolean,
  onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Hover and press are read from the same source that hoverable and clickable feed, so both
    // states track this one button.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val isPressed by interaction.collectIsPressedAsState()
    // Shrinks to 95% only while pressed and enabled; with no ripple this is the sole press
    // feedback.
    val scale by
      animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(100),
      )
    val dim = SolidButtonSize.Standard
    val fill = colors.primaryFill
    // Glow and border appear only on dark themes and only while enabled.
    val glowOn = !colors.isLight && enabled
    // Disabled content is dimmed twice: 0.7 here times the box's 0.5 alpha gives about 0.35.
    val ink = colors.onFill.copy(alpha = if (enabled) 1f else 0.7f)
    Box(
      modifier =
        Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
          }
          .alpha(if (enabled) 1f else 0.5f)
          .then(
            if (glowOn) {
              // The shadow sits before the clip so the circle clip does not cut it off, and after
              // graphicsLayer so it shrinks with the press.
              Modifier.macShadow(
                color = fill.copy(alpha = 0.5f),
                radius = MacTokens.Shadow.radius,
                y = MacTokens.Shadow.y,
              )
            } else {
              Modifier
            }
          )
          .height(dim.height)
          .defaultMinSize(minWidth = dim.minWidth)
          .clip(CircleShape)
          .background(fill)
          .then(
            if (hovered && enabled) {
              // Drawn after the fill and inside the clip, so the tint lays over the pill without
              // spilling past it.
              Modifier.background(colors.onDark(0.08f))
            } else {
              Modifier
            }
          )
          .then(
            if (glowOn) {
              Modifier.border(MacTokens.Border.base, colors.onDark(0.30f), CircleShape)
            } else {
              Modifier
            }
          )
          .hoverable(interaction, enabled = enabled)
          .clickable(
            interactionSource = interaction,
            indication = null, // we drive the press via the graphicsLayer scale
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
          )
          .padding(horizontal = dim.horizontalPadding),
      contentAlignment = Alignment.Center,
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // On the opaque fill → onFill.
        MacGlyph(IntegrationGlyphs.starFill, MacTokens.IconSize.sm, ink)
        Text("Add Recommended", color = ink, maxLines = 1, style = MacType.bodyMedium)
        // An empty string still renders, with its spacing; only null hides it.
        if (countText != null) {
          Text(
            countText,
            color = colors.onFill.copy(alpha = 0.7f),
            maxLines = 1,
            style = MacType.caption,
          )
        }
      }
    }
}

// Bulk-add progress banner: a spinner with the current item while adding, or a result line
// with a glyph once the bulk add has completed, plus a button to cancel or dismiss.
@Composable
private fun BulkProgressBanner(viewModel: ProwlarrIndexerBrowserViewModel) {
    val c = Mac.colors
    when (val state = viewModel.bulkAddState) {
        is BulkAddState.Idle -> { /* no banner */ }

        is BulkAddState.Adding -> {
            // Clip comes before background so the tint fill follows the rounded corners. Padding
            // comes last so the fill also covers the padded area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(c.link.copy(alpha = 0.1f))
                    .padding(MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(BrowserTokens.spinnerSmall)
                // weight(1f) gives the text column all the width left over, which keeps the button
                // at the trailing edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        "Adding ${state.current} of ${state.total}...",
                        color = c.primaryText,
                        style = MacType.bodyMedium,
                    )
                    // The item name is held to one ellipsized line so a long name cannot push the
                    // Cancel button off the row or make the banner taller.
                    Text(
                        state.currentName,
                        color = c.secondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MacType.callout,
                    )
                }
                SolidButton(
                    label = "Cancel",
                    onClick = { viewModel.cancelBulkAdd() },
                    kind = SolidButtonKind.Destructive,
                    size = SolidButtonSize.Small,
                )
            }
        }

        is BulkAddState.Complete -> {
            // The same failed > 0 test picks the tint, the glyph and the failure suffix below.
            // Change all three together so the banner stays consistent.
            val tint = if (state.failed > 0) c.iconWarning else c.iconSuccess
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(tint.copy(alpha = 0.1f))
                    .padding(MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.failed > 0) {
                    MacGlyph(
                        MacGlyphs.exclamationTriangleFill,
                        size = MacTokens.IconSize.base,
                        tint = tint,
                    )
                } else {
                    CircleFillGlyph(MacGlyphs.checkmark, MacTokens.IconSize.base, tint)
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        "Bulk add complete",
                        color = c.primaryText,
                        style = MacType.bodyMedium,
                    )
                    // The suffix appears only when something failed. For example, added 3, skipped
                    // 2, failed 1 gives "3 added, 2 already existed, 1 failed". With failed 0 the
                    // line ends after "already existed".
                    val failedPart = if (state.failed > 0) ", ${state.failed} failed" else ""
                    Text(
                        "${state.added} added, ${state.skipped} already existed$failedPart",
                        color = c.secondaryText,
                        style = MacType.callout,
                    )
                }
                // The Dismiss button is the only exit this banner offers from the Complete state.
                SolidButton(
                    label = "Dismiss",
                    onClick = { viewModel.resetBulkState() },
                    size = SolidButtonSize.Small,
                )
            }
        }
    }
}

/*
 * Draws the indexer list, choosing between a loading state, an error state,
 * an empty-results state and the list of indexer schemas.
 */
@Composable
private fun IndexerList(
    viewModel: ProwlarrIndexerBrowserViewModel,
    scope: CoroutineScope,
) {
    val colors = Mac.colors
    // Reading loadError into a local lets the error != null branch smart-cast it to a non-null
    // String for Text, which a mutable property read would not allow.
    val error = viewModel.loadError
    // Branch order decides what shows: loading hides any stale error, and an error hides the
    // empty-results message.
    when {
        viewModel.isLoading -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spinner(size = BrowserTokens.spinnerRegular)
                Text(
                    text = "Loading indexer definitions from Prowlarr...",
                    color = colors.secondaryText,
                    style = MacType.body,
                )
            }
        }
        error != null -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    size = MacTokens.IconSize.xxl,
                    tint = colors.errorText,
                    contentDescription = "Warning",
                )
                Text(
                    text = error,
                    color = colors.secondaryText,
                    style = MacType.body,
                    textAlign = TextAlign.Center,
                )
                SolidButton(
                    "Retry",
                    onClick = { scope.launch { prowlarrLoadSchemas(viewModel) } },
                    kind = SolidButtonKind.Prominent,
                    size = SolidButtonSize.Compact,
                )
            }
        }
        // This checks only the filtered list, so the reset prompt also shows when every schema is
        // filtered out, not just when none loaded.
        viewModel.filteredSchemas.isEmpty() -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MacTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MacGlyph(
                    MacGlyphs.magnifyingGlass,
                    size = MacTokens.IconSize.xxl,
                    tint = colors.tertiaryText,
                )
                Text(
                    text = "No indexers match your current filters.",
                    color = colors.secondaryText,
                    style = MacType.body,
                )
                // All four filters go back to All so that every loaded schema can match again;
                // nothing is reloaded.
                SolidButton(
                    "Reset Filters",
                    onClick = {
                        viewModel.searchText = ""
                        viewModel.protocolFilter = IndexerProtocolFilter.All
                        viewModel.privacyFilter = IndexerPrivacyFilter.All
                        viewModel.categoryFilter = IndexerCategoryFilter.All
                    },
                    size = SolidButtonSize.Compact,
                )
            }
        }
        else -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                for (schema in viewModel.filteredSchemas) {
                    // Keying by schema.id keeps each row's composition state with its schema when
                    // filtering removes or reorders rows.
                    key(schema.id) {
                        // The existing, adding and recently-added sets and the add errors are
                        // keyed by definitionName, not by id.
                        val isExisting = schema.definitionName in viewModel.existingDefinitionNames
                        val isAdding = schema.definitionName in viewModel.addingIndexers
                        val isRecentlyAdded = schema.definitionName in viewModel.recentlyAdded
                        // This per-row add error shadows the outer load error, which is always
                        // null in this branch.
                        val error = viewModel.addErrors[schema.definitionName]
                        IndexerSchemaRow(
                            item = schema,
                            isAdded = isExisting,
                            isAdding = isAdding,
                            isRecentlyAdded = isRecentlyAdded,
                            error = error,
                            onAdd = { scope.launch { prowlarrAddIndexer(viewModel, schema) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Row for one indexer schema entry: its name, protocol and privacy badges, categories,
 * language, error text and the add, adding or added control.
 */
@Composable
fun IndexerSchemaRow(
    item: IndexerSchemaItem,
    isAdded: Boolean,
    isAdding: Boolean,
    isRecentlyAdded: Boolean,
    error: String?,
    onAdd: () -> Unit,
) {
    val p = Mac.colors
    val accent = p.iconSuccess
    // Recently added takes priority over added, so a just-added row keeps the accent tint until
    // isRecentlyAdded clears.
    val fill =
        if (isRecentlyAdded) {
            accent.copy(alpha = 0.1f)
        } else if (isAdded) {
            p.wash(0.02f)
        } else {
            p.cardBackgroundElevated
        }
    val motion = tween<Color>(durationMillis = 300, easing = FastOutSlowInEasing)
    // Fill changes fade over 300 ms instead of snapping.
    val animatedFill by animateColorAsState(targetValue = fill, animationSpec = motion)
    // Already added rows are dimmed, except while they still show the recently-added tint.
    val rowAlpha by animateFloatAsState(
        targetValue = if (isAdded && !isRecentlyAdded) 0.6f else 1f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
    )
    // Clip comes before background so the fill gets rounded corners, and padding comes after it so
    // the fill reaches the row edges. Alpha dims the whole row, including the trailing control.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(rowAlpha)
                .clip(RoundedCornerShape(MacTokens.Corner.sm))
                .background(animatedFill)
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This column takes the width left after the trailing control, which keeps its natural
        // size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            // Headline: name plus protocol and privacy badges.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the badges
                // stay visible, without stretching a short name and pushing the badges right.
                Text(
                    text = item.name,
                    style = MacType.bodySemibold,
                    color = p.primaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Any protocolType other than "torrent" gets the cyan badge.
                Badge(
                    item.protocolLabel,
                    p.signal(if (item.protocolType == "torrent") SignalHue.Orange else SignalHue.Cyan),
                )
                // Any privacy value other than "public" gets the yellow badge, including an empty
                // one.
                Badge(
                    item.privacyLabel,
                    p.signal(if (item.privacy == "public") SignalHue.Green else SignalHue.Yellow),
                )
            }
            // Optional one-line description.
            if (item.descriptionText.isNotEmpty()) {
                Text(
                    text = item.descriptionText,
                    style = MacType.caption,
                    color = p.tertiaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Category + language capsules.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At most four categories are shown; the rest are dropped with no overflow marker.
                item.categoryNames.take(4).forEach { cat ->
                    Capsule(cat, ink = p.ink(0.6f), fill = p.wash(0.08f))
                }
                if (item.language.isNotEmpty()) {
                    Capsule(item.language, ink = p.ink(0.5f), fill = p.wash(0.05f))
                }
            }
            // Per-item failure.
            if (error != null) {
                // The error row can appear in any state, including beside the added checkmark.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.xs, p.errorText)
                    Text(
                        text = error,
                        style = MacType.subheadline,
                        color = p.errorText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        when {
            // Order matters here: isAdding is checked first, so the spinner shows even when
            // isAdded is already true. Only the final branch is clickable, so onAdd cannot fire
            // while an add is running or after the item is added.
            isAdding -> Spinner(BrowserTokens.spinnerSmall)
            isAdded -> {
                CircleFillGlyph(MacGlyphs.checkmark, MacTokens.IconSize.base, p.successText)
            }
            else -> {
                // Circular add button.
                Box(
                    modifier =
                        Modifier
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClick = onAdd)
                            .semantics { contentDescription = "Add ${item.name}" },
                ) {
                    CircleFillGlyph(MacGlyphs.plus, MacTokens.IconSize.base, p.link)
                }
            }
        }
    }
}

/**
 * A small single-line pill label. The background is the text hue at low alpha.
 */
@Composable
private fun Badge(text: String, hue: Color) {
    // Clip comes before background so the fill takes the pill shape, and padding comes after so
    // the fill also covers the padding.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(hue.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs),
        color = hue,
        maxLines = 1,
        style = MacType.subheadlineSemibold,
    )
}

/**
 * A small single-line pill label with separate text and fill colours.
 */
@Composable
private fun Capsule(text: String, ink: Color, fill: Color) {
    // Same modifier order as Badge: clip, then fill, then padding inside the fill.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(fill)
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs),
        color = ink,
        maxLines = 1,
        style = MacType.captionMedium,
    )
}

/**
 * These helpers take the State itself, not its value, so the read happens where the helper is
 * called.
 */
private fun readHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun readPressed(pressed: State<Boolean>): Boolean = pressed.value

private fun readScale(scale: State<Float>): Float = scale.value

/**
 * Both axes get the same value, so scaling stays uniform. Reading the state inside the layer scope
 * means a scale change only updates the layer and does not recompose.
 */
private fun GraphicsLayerScope.applyRecommendedScale(scale: State<Float>) {
    scaleX = readScale(scale)
    scaleY = readScale(scale)
}

private fun readFill(fill: State<Color>): Color = fill.value

private fun readRowAlpha(rowAlpha: State<Float>): Float = rowAlpha.value

// =====================================================================================
// Footer
// =====================================================================================

@Composable
private fun ProwlarrIndexerBrowserFooter(
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    SolidButton(label = "Edit Connection", onClick = onBack)
    SolidButton(label = "Done", onClick = onDismiss, kind = SolidButtonKind.Prominent)
}

private fun SemanticsPropertyReceiver.addButtonDescription(item: IndexerSchemaItem) {
    // An item named "Foo" gets the description "Add Foo".
    contentDescription = "Add " + item.name
}

private fun SemanticsPropertyReceiver.searchDescription() {
    contentDescription = "Search indexers..."
}

private fun updateSearchText(
    viewModel: ProwlarrIndexerBrowserViewModel,
    text: String,
) {
    viewModel.searchText = text
}
