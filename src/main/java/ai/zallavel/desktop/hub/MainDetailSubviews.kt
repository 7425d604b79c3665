package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Files-hub subviews.
 */

private const val FULL_TURN = 360f
private const val CENTER = 0.5f

/** Modifier sugar: light-mode shadow + clip + glass fill + tint + border in one call. */
fun Modifier.liquidGlass(palette: MacPalette, shape: Shape, tint: Color = Color.Transparent): Modifier =
    (
        if (palette.isLight) {
            // The shadow is applied before the clip so the clip doesn't cut it off. Dark mode has
            // no shadow.
            this.macShadow(
                color = HubColors.scrim(0.08f),
                radius = HubTokens.Shadow.glassLightRadius,
                y = HubTokens.Shadow.glassLightY,
                shape = shape,
            )
        } else {
            this
        }
    )
        .clip(shape)
        .background(HubColors.glassFill(palette))
        .background(tint)
        .border(MacTokens.Border.thin, HubColors.glassStroke(palette), shape)

/** Themed hover tooltip. Used for truncated labels and any element whose
 *  full text isn't otherwise visible. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HubTooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.xs)
    TooltipArea(
        modifier = modifier,
        tooltip = {
            Text(
                text,
                color = colors.text,
                style = MacTokens.Type.caption,
                modifier = Modifier
                    .clip(shape)
                    .background(colors.bg)
                    .border(MacTokens.Border.thin, colors.divider, shape)
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs)
            )
        },
        content = content
    )
}

@Composable
fun SmallSpinner(tint: Color) {
    OnboardingSpinner(size = MacTokens.IconSize.base, tint = tint)
}

/** Singular/plural helper for file-count strings. */
private fun files(n: Int): String = if (n == 1) "file" else "files"

/**
 * Summary line for the current item counts or, when there are no items, for the results of
 * this session's actions.
 */
fun statusText(s: StatusInputs): String = when {
    // Processing overrides every count, including session results.
    s.processing -> "Processing..."
    // The combined case must come before the trashed-only and completed-only cases below, or a
    // session that did both would report only one of them.
    s.total == 0 && s.sessionCompleted > 0 && s.sessionTrashed > 0 && s.hasUserAction ->
        "${s.sessionCompleted} renamed, ${s.sessionTrashed} trashed for wrong language"
    s.total == 0 && s.sessionTrashed > 0 && s.hasUserAction ->
        "${s.sessionTrashed} ${files(s.sessionTrashed)} trashed for wrong language"
    s.total == 0 && s.sessionCompleted > 0 && s.hasUserAction ->
        "${s.sessionCompleted} ${files(s.sessionCompleted)} processed successfully"
    // With no items and no user action, session counts are ignored, so this reads "No files yet"
    // even if earlier work exists.
    s.total == 0 -> "No files yet"
    else -> {
        val c = s.counts
        // For example, completed 2, trashed 1, failed 0 gives "2 renamed, 1 trashed".
        val parts = buildList {
            if (c.completed > 0) add("${c.completed} renamed")
            if (c.trashed > 0)   add("${c.trashed} trashed")
            if (c.failed > 0)    add("${c.failed} failed")
        }
        // Any ready item wins, so mixed states show only the ready count. Totals with every count
        // at zero read "0 files ready to rename".
        if (c.ready == 0 && parts.isNotEmpty()) when {
            c.completed > 0 && c.trashed == 0 && c.failed == 0 ->
                "${c.completed} ${files(c.completed)} renamed successfully"
            c.trashed > 0 && c.completed == 0 && c.failed == 0 ->
                "${c.trashed} ${files(c.trashed)} trashed for wrong language"
            else -> parts.joinToString(", ")
        } else {
            "${c.ready} ${files(c.ready)} ready to rename"
        }
    }
}

fun statusTone(s: StatusInputs): StatusTone {
    val c = s.counts
    return when {
        // Success needs everything renamed, with nothing ready, trashed or failed. Any trashed or
        // failed item with nothing ready is a warning.
        s.total > 0 && c.ready == 0 && c.completed > 0 && c.trashed == 0 && c.failed == 0 -> StatusTone.Success
        s.total > 0 && c.ready == 0 && (c.failed > 0 || c.trashed > 0) -> StatusTone.Warning
        // This is checked before the completed case, so any trashed file in the session makes the
        // tone a warning.
        s.total == 0 && s.hasUserAction && s.sessionTrashed > 0 -> StatusTone.Warning
        s.total == 0 && s.hasUserAction && s.sessionCompleted > 0 -> StatusTone.Success
        else -> StatusTone.Neutral
    }
}

/**
 * Header status chip: result summary when idle (green check, red warning for failures,
 * neutral otherwise) and a spinning hourglass while a generation is in progress.
 */
@Composable
private fun StatusChip(s: StatusInputs, modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val tone = statusTone(s)
    // Order matters: processing wins over any tone, and the empty-tray glyph only shows when the
    // tone is neutral, so a warning with zero total still shows the triangle.
    val icon = when {
        s.processing -> HubGlyphs.hourglass
        tone == StatusTone.Success -> HubGlyphs.checkmarkSealFill
        tone == StatusTone.Warning -> MacGlyphs.exclamationTriangleFill
        s.total == 0 -> HubGlyphs.tray
        else -> HubGlyphs.listBulletClipboardFill
    }
    // Tint follows the tone even while processing, so the spinning hourglass keeps the last
    // result's color.
    val tint = when (tone) {
        StatusTone.Success -> HubColors.signalGreen(colors)
        StatusTone.Warning -> HubColors.signalRed(colors)
        StatusTone.Neutral -> colors.ink(0.9f)
    }
    // Spin continuously while processing (restarting from zero), settle back to zero when idle.
    val rotation = remember { Animatable(0f) }
    LaunchedEffect(s.processing) {
        if (s.processing) {
            // The infinite animateTo never returns; the effect is keyed on processing, so flipping
            // it cancels the spin wherever it stopped.
            rotation.snapTo(0f)
            rotation.animateTo(360f, infiniteRepeatable(tween(2000, easing = LinearEasing)))
        } else {
            // Settling goes from the interrupted angle straight to zero, which can run backwards
            // (e.g. 300° back to 0°).
            rotation.animateTo(0f, HubTokens.Motion.settle())
        }
    }
    Row(modifier
        .clip(CircleShape)
        .background(colors.wash(0.16f))
        .border(MacTokens.Border.thin, colors.wash(0.28f), CircleShape)
        .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus)
        .animateContentSize(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically) {
        // Reading rotation inside the graphicsLayer block keeps each frame's angle change out of
        // recomposition.
        val iconLayer = Modifier.graphicsLayer { rotationZ = rotation.value }
        MacGlyph(icon, MacTokens.IconSize.smPlus, tint, iconLayer)
        Text(statusText(s), color = colors.secondaryText, maxLines = 1, style = HubType.bodyMedium)
    }
}

// MARK: - Top bar

/// Top-bar row (`topBar`). Brand block top-left · `Spacer` · conditional
/// `OfflinePill` (hidden when online) · `ScanningChip` ·
/// `Spacer` · trailing search + filter cluster.
///
/// This view owns no state — the search text, the in-flight flag, the
/// offline descriptor and the filter-active flag are passed in; the
/// open-from-here trigger (offline pill) and the search-focus edge are callbacks.
@Composable
fun TopBarView(
  status: StatusInputs,
  /** Offline descriptor; null ⇔ online (pill hidden). */
  offlinePill: OfflinePill?,
  /** A corpus scan is in flight — shows [ScanningChip]. */
  isScanning: Boolean,
  /** Current search query (empty ⇔ not searching). */
  searchText: String,
  onSearchTextChange: (String) -> Unit,
  /** Requester the search well focuses when acquisition fires. */
  searchFocus: FocusRequester,
  /** Fired on the well's focus edge — `true` to expand, `false` to collapse. */
  onSearchFocusChange: (Boolean) -> Unit,
  /** A non-default filter is active. */
  hasActiveFilter: Boolean,
  onToggleFilter: () -> Unit,
  /** "Integrations…" tapped on the offline pill. */
  onOpenIntegrations: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // --- Brand block: "ZallaVel" + StatusChip.
    Row(
      horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
      verticalAlignment = Alignment.Top,
    ) {
      // The title and StatusChip both use alignByBaseline, so their text baselines line up and
      // override the row's Alignment.Top.
      Text(
        text = "ZallaVel",
        style = HubType.title1Bold,
        color = Mac.colors.primaryText,
        maxLines = 1,
        modifier = Modifier.alignByBaseline(),
      )
      StatusChip(status, Modifier.alignByBaseline())
    }
    // This spacer and the one after the scanning chip both take weight 1f, so they split the free
    // width equally. That keeps the offline pill and scanning chip centred between the brand block
    // and the trailing cluster.
    Spacer(Modifier.weight(1f))

    // --- Offline pill (scales and fades in while offline).
    AnimatedVisibility(
      visible = offlinePill != null,
      enter = scaleIn(initialScale = 0.8f) + fadeIn(),
      exit = scaleOut(targetScale = 0.8f) + fadeOut(),
    ) {
      // AnimatedVisibility keeps composing this content while the exit animation runs, and by then
      // offlinePill is already null. The let covers that case by drawing nothing, and it also
      // gives a non-null pill to the view.
      offlinePill?.let { pill ->
        OfflinePillView(pill = pill, onOpenIntegrations = onOpenIntegrations)
      }
    }

    // --- Scanning chip.
    AnimatedVisibility(
      visible = isScanning,
      enter = scaleIn(initialScale = 0.8f) + fadeIn(),
      exit = scaleOut(targetScale = 0.8f) + fadeOut(),
    ) {
      ScanningPill()
    }
    Spacer(Modifier.weight(1f))

    // --- Trailing cluster: search well (fixed track) + filter button.
    // The fixed-width track with end-aligned spacing keeps the cluster
    // pinned to the trailing edge regardless of the filter button's width.
    Row(
      modifier = Modifier.width(HubTokens.Dimension.topBarTrailingWidth),
      horizontalArrangement = Arrangement.spacedBy(
        MacTokens.Spacing.base,
        Alignment.End,
      ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The search well comes first so that the filter button always takes the trailing edge of
      // the end-packed track.
      SearchWell(
        text = searchText,
        onTextChange = onSearchTextChange,
        focus = searchFocus,
        onFocusChange = onSearchFocusChange,
      )
      FilterButtonView(isActive = hasActiveFilter, onClick = onToggleFilter)
    }
  }
}

/**
 * The offline status indicator. An Internet-down pill is a red, non-interactive label with a
 * Wi-Fi glyph; any other offline reason is a red pill button that brightens on hover and calls
 * [onOpenIntegrations] when clicked.
 */
@Composable
internal fun OfflinePillView(pill: OfflinePill, onOpenIntegrations: () -> Unit) {
    val colors = Mac.colors
    // The glyph and the text share one ink so they match.
    val ink = colors.ink(0.95f)
    // An Internet-down pill takes no click, so it has no hover or click modifiers.
    if (pill.isInternet) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(HubTokens.Swatch.offlineRed.copy(alpha = 0.7f))
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(HubGlyphs.wifiSlash, MacTokens.IconSize.xs, ink)
            Text(text = pill.text, color = ink, maxLines = 1, style = HubType.calloutSemibold)
        }
    } else {
        // One remembered source feeds both hoverable and clickable, so the hover state read below
        // matches the pointer over the clickable pill and lasts across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        // On hover the fill fades from 0.65 to 0.85 alpha over 200 ms, and fades back when the
        // pointer leaves.
        val fill by animateColorAsState(
            targetValue = HubTokens.Swatch.offlineRed.copy(alpha = if (hovered) 0.85f else 0.65f),
            animationSpec = tween(durationMillis = 200),
        )
        // Clip comes before background so the fill is round. Padding comes after clickable, so the
        // whole pill, padding included, takes the click. With indication set to null, the hover
        // fill is the only press or hover feedback.
        Text(
            text = pill.text,
            color = ink,
            maxLines = 1,
            style = HubType.calloutSemibold,
            modifier = Modifier
                .clip(CircleShape)
                .background(fill)
                .hoverable(interactionSource)
                .clickable(
                    role = Role.Button,
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onOpenIntegrations,
                )
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        )
    }
}

/**
 * The scan status pill: a small spinner and the word "Scanning" on a teal background.
 */
@Composable
internal fun ScanningPill() {
    val colors = Mac.colors
    val ink = colors.ink(0.8f)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(HubColors.signalTeal(colors).copy(alpha = 0.5f))
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner uses the same ink as the label.
        SmallSpinner(tint = ink)
        Text(text = "Scanning", color = ink, maxLines = 1, style = HubType.calloutMedium)
    }
}

// The search well: a glass chip with a magnifier glyph that expands into a text field.
@Composable
private fun SearchWell(
    text: String,
    onTextChange: (String) -> Unit,
    focus: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    var isExpanded by remember { mutableStateOf(false) }
    // A non-empty query keeps the well open.
    if (text.isNotEmpty() && !isExpanded) {
        // Writing state during composition schedules another pass; the guard makes this flip
        // happen once, so a query set from outside also opens the well.
        isExpanded = true
    }
    // One source feeds both hover and click, and the click draws no indication; the glass tint is
    // the only hover feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // An expanded well uses the smaller `lg` corner instead of `lgPlus`.
    val corner by animateDpAsState(
        targetValue = if (isExpanded) MacTokens.Corner.lg else MacTokens.Corner.lgPlus,
        animationSpec = HubTokens.Motion.expand(),
    )
    // Only a collapsed well shows the hover wash.
    val hoverTint by animateColorAsState(
        targetValue = if (hovered && !isExpanded) colors.primaryWash() else Color.Transparent,
        animationSpec = tween(200),
    )
    // The field holding `focus` is composed only while expanded, so focus is requested from this
    // effect after that composition rather than inside the click handler.
    LaunchedEffect(isExpanded) {
        if (isExpanded) {
            focus.requestFocus()
        }
    }
    Row(
        modifier = Modifier
            .liquidGlass(colors, RoundedCornerShape(corner), hoverTint)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
            ) {
                // An open well keeps its field, so a click only returns focus to it, for example
                // when a query holds it open after focus moved away.
                if (isExpanded) {
                    focus.requestFocus()
                } else {
                    isExpanded = true
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both transitions are anchored at the right edge, so the field grows out of and shrinks
        // back into the magnifier.
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandHorizontally(HubTokens.Motion.expand(), expandFrom = Alignment.End) +
                scaleIn(HubTokens.Motion.expand(), initialScale = 0.8f, transformOrigin = TransformOrigin(1f, 0.5f)) +
                fadeIn(),
            exit = shrinkHorizontally(HubTokens.Motion.expand(), shrinkTowards = Alignment.End) +
                scaleOut(HubTokens.Motion.expand(), targetScale = 0.8f, transformOrigin = TransformOrigin(1f, 0.5f)) +
                fadeOut(),
        ) {
            // Compose reports "unfocused" once when the field is first drawn; only a field that has
            // held focus may collapse.
            var focusedOnce by remember { mutableStateOf(false) }
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                singleLine = true,
                textStyle = TextStyle(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                modifier = Modifier
                    .focusRequester(focus)
                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                        if (state.isFocused) focusedOnce = true
                        // An empty well collapses once it loses focus.
                        if (!state.isFocused && focusedOnce && text.isEmpty()) {
                            // The `text` checked here is the value from the composition that built
                            // this modifier, so a non-empty query never collapses the well.
                            isExpanded = false
                        }
                    },
            )
        }
        Box(
            modifier = Modifier
                .widthIn(min = HubTokens.Dimension.filterButton)
                .padding(HubTokens.Dimension.searchLeading),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                MacGlyphs.magnifyingGlass,
                MacTokens.IconSize.md,
                colors.primaryText,
                contentDescription = if (isExpanded) "Search field" else "Search",
            )
        }
    }
}

/**
 * The detail-view subviews of the desktop main window.
 *
 * Icons come from the [HubGlyphs] map.
 */

// region Cross-view shared primitives (intra-file only)

// region WelcomeView

// Faint tint of the primary icon colour (light palette) or the on-fill colour (dark palette).
private fun MacPalette.primaryWash(): Color = (if (isLight) HubColors.iconPrimaryLight else onFill)
    .copy(alpha = 0.05f)

@Composable
fun WelcomeView(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    // Fills the whole detail area, so the vertical and horizontal centering places the icon and
    // both texts in its middle, with sm spacing between items.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon uses the same secondary colour as the hint text below.
        MacGlyph(
            HubGlyphs.sparklesTvFill,
            HubTokens.Dimension.emptyStateIcon,
            colors.secondaryText,
        )
        Text("Drop Media Files Here", style = HubType.title2Bold, color = colors.primaryText, textAlign = TextAlign.Center)
        // The explicit line break fixes where the hint wraps, and TextAlign.Center keeps both
        // lines centred under the title.
        Text(
            "Drag and drop movies, TV shows, or folders here\nto automatically identify and rename them.",
            style = HubType.body,
            color = colors.secondaryText,
            textAlign = TextAlign.Center,
        )
    }
}

// endregion

// Full-size drop-target hint with a pulsing glyph, a title and the feature captions.
@Composable
fun DragPreviewOverlay(autoApplyRenames: Boolean, modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val density = LocalDensity.current
    val outline = colors.wash(0.80f)
    val pulse = rememberInfiniteTransition("dropPulse")
    // Alpha eases from 1.0 to 0.40 over 1000 ms, then back again, so one full pulse takes 2 s.
    val glyphAlpha =
        pulse.animateFloat(
            initialValue = 1.0f,
            targetValue = 0.40f,
            animationSpec = infiniteRepeatable(tween(1_000), RepeatMode.Reverse),
            label = "dropPulseAlpha",
        )
    // Shadow takes pixel values, so the dp tokens are converted with the current density.
    val textShadow =
        Shadow(
            color = HubColors.scrim(0.30f),
            offset =
                Offset(
                    x = 0f,
                    y = with(density) { HubTokens.Shadow.dropTextY.toPx() },
                ),
            blurRadius = with(density) { HubTokens.Shadow.dropTextRadius.toPx() },
        )

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(HubColors.material(colors))
                .padding(MacTokens.Spacing.xxxl)
                .drawBehind {
                    // drawBehind comes after padding, so this dashed outline is inset by
                    // Spacing.xxxl while the background still fills the whole box. Swapping the
                    // order would push the outline to the outer edge.
                    drawRoundRect(
                        color = outline,
                        size = size,
                        cornerRadius = CornerRadius(HubTokens.CornerRadius.lg.toPx()),
                        style =
                            Stroke(
                                width = 2.dp.toPx(),
                                pathEffect =
                                    PathEffect.dashPathEffect(
                                        floatArrayOf(
                                            HubTokens.Dimension.dashOn.toPx(),
                                            HubTokens.Dimension.dashOff.toPx(),
                                        ),
                                    ),
                            ),
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        ) {
            // TopStart stacks both glyphs at the same origin. The first child is drawn first, so
            // the blurred copy sits beneath the sharp one, and the pulsing alpha fades both
            // together.
            Box(
                modifier = Modifier.alpha(glyphAlpha.value),
                contentAlignment = Alignment.TopStart,
            ) {
                // A blurred, offset, scrim-tinted copy of the glyph acts as its drop shadow.
                // Moving it after the sharp glyph would draw the shadow on top.
                MacGlyph(
                    glyph = HubGlyphs.docBadgePlus,
                    size = HubTokens.Dimension.giantIcon,
                    tint = HubColors.scrim(0.40f),
                    modifier =
                        Modifier
                            .offset(y = HubTokens.Shadow.dropGlyphY)
                            .blur(radius = HubTokens.Shadow.dropGlyphRadius),
                )
                MacGlyph(
                    glyph = HubGlyphs.docBadgePlus,
                    size = HubTokens.Dimension.giantIcon,
                    tint = colors.ink(),
                )
            }
            Text(
                text = "Drop to Identify & Rename",
                style = HubType.title1Bold,
                color = colors.ink(),
                textAlign = TextAlign.Center,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both captions share one ink and shadow so they look the same.
                val ink = colors.ink(0.90f)
                // Only this first caption depends on autoApplyRenames, so the overlay describes
                // whether renames are applied directly or reviewed first.
                DropFeature(
                    HubGlyphs.checkmarkCircleFill,
                    if (autoApplyRenames) {
                        "Automatic AI analysis and renaming"
                    } else {
                        "AI analysis, then review before renaming"
                    },
                    ink,
                    textShadow,
                )
                DropFeature(
                    HubGlyphs.folderFill,
                    "Supports files and folders",
                    ink,
                    textShadow,
                )
            }
        }
    }
}

@Composable
private fun DropFeature(glyph: ImageVector, text: String, ink: Color, shadow: Shadow) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.smPlus, ink)
        // The copy adds only the shadow and leaves the rest of the body style unchanged.
        Text(text, color = ink, style = HubType.body.copy(shadow = shadow))
    }
}

@Composable
fun ScanningFoldersPill(expandedFileCount: Int, modifier: Modifier = Modifier) {
    val c = Mac.colors
    val ink = c.ink()
    // The count suffix appears only when the count is positive, so zero or a negative value shows
    // plain "Scanning folders…". For example, 12 gives "Scanning folders: 12 media files found…".
    val countText = if (expandedFileCount > 0) ": $expandedFileCount media files found" else ""

    // The shadow comes before the clip so the clip does not cut it off. The clip comes before the
    // background so the fill takes the capsule shape.
    Row(
        modifier = modifier
            .macShadow(
                HubColors.scrim(0.30f),
                MacTokens.Shadow.radius,
                MacTokens.Shadow.y,
            )
            .clip(CircleShape)
            .background(HubColors.material(c))
            .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SmallSpinner(tint = ink)
        // A single line keeps the pill one row tall as the count grows.
        Text("Scanning folders$countText…", color = ink, maxLines = 1, style = HubType.bodyMedium)
    }
}

/**
 * False until 30 seconds have passed since first composition, then true.
 */
@Composable
fun rememberStartupGrace(): Boolean {
    var passed by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition. Leaving and re-entering
    // restarts the wait from false.
    LaunchedEffect(Unit) {
        delay(30_000)  // 30 seconds
        passed = true
    }
    return passed
}

// Tooltip bubble: shadowed, clipped card with a thin border around the text.
@Composable
private fun hubTooltipContent(colors: MacPalette, shape: RoundedCornerShape, text: String) {
    Text(
        text,
        modifier = Modifier
            .macShadow(colors.shadow, MacTokens.Shadow.radius, MacTokens.Shadow.y, shape)
            .clip(shape)
            .background(colors.menuSurface)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        color = colors.primaryText,
        style = HubType.callout,
    )
}

// Spins the status chip with the current rotation value.
private fun GraphicsLayerScope.statusChipRotation(rotation: Animatable<Float, AnimationVector1D>) {
    // Value is in degrees and is read inside the layer block.
    rotationZ = rotation.value
}

// Offline pill slot in the top bar. The last non-null pill is kept so it
// still renders while the exit animation runs.
@Composable
private fun AnimatedVisibilityScope.topBarOfflinePill(
    offlinePill: OfflinePill?,
    onOpenIntegrations: () -> Unit,
) {
    // Not keyed, so this holds the first value, and a null input never clears it. Until a non-null
    // pill arrives, nothing renders.
    val pill = remember { mutableStateOf(offlinePill) }
    if (offlinePill != null) {
        pill.value = offlinePill
    }
    pill.value?.let { OfflinePillView(it, onOpenIntegrations) }
}

// Click on the search well: expand it first, focus the field once expanded.
private fun searchWellClick(focus: FocusRequester, isExpanded: MutableState<Boolean>) {
    // A collapsed well only expands on the first click. Focus is requested on a later click, once
    // the well is already expanded.
    if (isExpanded.value) {
        focus.requestFocus()
    } else {
        isExpanded.value = true
    }
}

// Collapses the search well when it loses focus with no text.
private fun searchWellFocusChanged(
    onFocusChange: (Boolean) -> Unit,
    text: String,
    isExpanded: MutableState<Boolean>,
    state: FocusState,
) {
    // Every change, including gaining focus, is forwarded before the collapse check.
    onFocusChange(state.isFocused)
    // Losing focus with text entered keeps the well expanded.
    if (!state.isFocused && text.isEmpty()) {
        isExpanded.value = false
    }
}
