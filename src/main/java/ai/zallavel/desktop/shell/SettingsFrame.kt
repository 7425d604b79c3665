package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.BackButtonStyle
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.OrgoBackButton
import ai.zallavel.desktop.components.OrgoPageHeader
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.settings.LocalSettingsTour
import ai.zallavel.desktop.settings.SettingsTourTarget
import ai.zallavel.desktop.settings.tourTarget
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset

/**
 * The Settings frame: a full-window **sidebar** (category list with a
 * selection pill that springs between rows) beside a **detail** pane.
 */
@Composable
fun SettingsFrame(selected: SettingsCategory, onSelect: (SettingsCategory) -> Unit, onClose: () -> Unit, pane: @Composable (SettingsCategory, SettingsPaneNavigator) -> Unit, modifier: Modifier = Modifier) {
    val reduce = LocalReduceMotion.current
    // Switching categories and closing both hand their action to SettingsLeaveGuards.attemptLeave;
    // picking the already-selected category skips the guard entirely.
    Row(modifier = modifier.fillMaxSize()) {
        // ── Sidebar ─────────────────────────────────────────────────
        SettingsRail(
            selected = selected,
            onSelect = { category -> if (category != selected) SettingsLeaveGuards.attemptLeave { onSelect(category) } },
            onClose = { SettingsLeaveGuards.attemptLeave(onClose) },
        )

        // ── Detail pane ────────────────────────────────────────────
        AnimatedContent(
            targetState = selected,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            transitionSpec = {
                fadeIn(tween(MacTokens.Motion.duration(250, reduce)))
                    .togetherWith(fadeOut(tween(MacTokens.Motion.duration(250, reduce))))
            },
            label = "pane",
        ) { category ->
            // One navigation stack per category, created with the page so
            // it is gone once the exit animation finishes — re-entering a
            // category always starts at its root.
            val stack = remember(category) { mutableStateListOf<SettingsPage>() }
            // Keyed on the per-category stack, so the navigator is rebuilt exactly when the stack
            // is.
            val navigator = remember(stack) { SettingsPaneNavigator(stack) }
            SettingsDetail(category, navigator, pane)
        }
    }
}

/** Fallback label for categories that have no glyph. */
const val TEXTFORMAT = "Aa"

/**
 * Sidebar panel: title, category list and the Back pill. While a tour is active the list and Back
 * are disabled.
 */
@Composable
private fun SettingsRail(selected: SettingsCategory, onSelect: (SettingsCategory) -> Unit, onClose: () -> Unit) {
    val colors = Mac.colors
    Box(
        modifier = Modifier
            .width(MacTokens.Window.sidebarWidth)
            .fillMaxHeight()
            .padding(
                start = MacTokens.Spacing.base,
                top = MacTokens.Window.frameInset,
                end = MacTokens.Window.sidebarInset,
                bottom = MacTokens.Window.frameInset,
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(MacTokens.Corner.xl))
                .background(colors.sidebarPanel),
        ) {
            Box(
                modifier = Modifier
                    .padding(top = MacTokens.Window.titleTop - MacTokens.Window.frameInset, bottom = MacTokens.Spacing.md)
                    .padding(horizontal = MacTokens.Settings.contentInset)
                    .height(MacTokens.Chrome.circleDiameter),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    "Settings",
                    color = colors.ink(),
                    style = MacType.pageTitle,
                    modifier = Modifier.semantics { heading() },
                )
            }

            val tour = LocalSettingsTour.current
            // No tour provided counts as not touring.
            val touring = tour?.isActive ?: false
            // Rows pad by contentInset minus listInset, so with this listInset their icons line up
            // with the title at contentInset.
            CategoryList(
                selected = selected,
                onSelect = onSelect,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = MacTokens.Settings.listInset),
                enabled = !touring,
            )

            HubTooltip("Back to ZallaVel (Esc)", Modifier.fillMaxWidth().padding(horizontal = MacTokens.Spacing.base).padding(bottom = MacTokens.Spacing.base)) {
                // onBack also checks touring, so a pointer click mid-tour is ignored as well.
                OrgoBackButton(
                    style = BackButtonStyle.Pill("Back to ZallaVel"),
                    onClick = { if (!touring) onClose() },
                    // Mid-tour, Back is inert: it can't take focus and
                    // reads as disabled.
                    modifier = Modifier.fillMaxWidth().focusProperties { canFocus = !touring }.semantics { if (touring) disabled() },
                )
            }
        }
    }
}

/**
 * Category list with a single animated selection pill shared by all rows, rather than a highlight
 * per row.
 */
@Composable
private fun CategoryList(selected: SettingsCategory, onSelect: (SettingsCategory) -> Unit, modifier: Modifier, enabled: Boolean) {
    val reduce = LocalReduceMotion.current
    val colors = Mac.colors
    val step = MacTokens.Settings.rowHeight + MacTokens.Settings.rowSpacing
    // The pill's offset assumes rows are laid out in entries order, each rowHeight tall with
    // rowSpacing between them: ordinal 2 sits at 2 × (rowHeight + rowSpacing). With reduce motion
    // it jumps instead of springing.
    val pillY by animateDpAsState(
        targetValue = step * selected.ordinal,
        animationSpec = if (reduce) snap() else spring(dampingRatio = 0.7f, stiffness = 438.6f),
        label = "selection",
    )

    Box(modifier = modifier.verticalScroll(rememberScrollState())) {
        // Drawn before the rows so it sits beneath them, and inside the scroll so it moves with
        // them.
        Box(
            modifier = Modifier
                .offset(y = pillY)
                .fillMaxWidth()
                .height(MacTokens.Settings.rowHeight)
                .clip(RoundedCornerShape(MacTokens.Corner.mdPlus))
                .background(colors.accentFill),
        )
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Settings.rowSpacing)) {
            SettingsCategory.entries.forEach { category ->
                CategoryRow(category, isSelected = category == selected, enabled = enabled) { onSelect(category) }
            }
        }
    }
}

/**
 * One sidebar row. Hover and click share one interaction source, and the default indication is
 * off; the pill and hover wash provide the feedback.
 */
@Composable
private fun CategoryRow(category: SettingsCategory, isSelected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The selected row gets no hover wash, since the accent pill already marks it.
    val hover by animateColorAsState(
        targetValue = if (hovered && !isSelected) colors.wash(0.08f) else colors.wash(0.0f),
        animationSpec = tween(200),
        label = "hover",
    )
    // Selected rows sit on the accent pill, so their ink switches to onFill.
    val ink: Color = if (isSelected) colors.onFill else colors.ink()

    // The semantics block follows clickable so its selected state,
    // description and click action override the clickable's; mid-tour
    // (`enabled = false`) the row ignores clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MacTokens.Settings.rowHeight)
            .clip(RoundedCornerShape(MacTokens.Corner.mdPlus))
            .background(hover)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Tab, onClick = onClick)
            .semantics {
                this.selected = isSelected
                contentDescription = category.title
                // The lambda's result reports whether the click was handled, so an accessibility
                // click mid-tour returns false and does nothing.
                onClick(label = "Navigate to ${category.title} settings") {
                    if (enabled) onClick()
                    enabled
                }
            }
            .padding(horizontal = MacTokens.Settings.contentInset - MacTokens.Settings.listInset),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width slot so titles align whether a row shows a glyph or the text fallback.
        Box(
            modifier = Modifier.width(MacTokens.Settings.rowIconSlot),
            contentAlignment = Alignment.CenterStart,
        ) {
            val glyph = category.glyph
            if (glyph != null) {
                // Categories without a glyph show TEXTFORMAT in the same ink so the slot is never
                // empty.
                MacGlyph(glyph, MacTokens.IconSize.row, ink)
            } else {
                Text(
                    TEXTFORMAT,
                    color = ink,
                    maxLines = 1,
                    style = MacType.sidebarRow.copy(fontWeight = FontWeight.Light),
                )
            }
        }
        Text(
            category.title,
            color = ink,
            style = MacType.sidebarRow,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Detail pane for one category. It renders the current top of the navigator's stack, with
 * per-depth scroll positions and a push/pop slide keyed on stack depth.
 */
@Composable
private fun SettingsDetail(category: SettingsCategory, navigator: SettingsPaneNavigator, pane: @Composable (SettingsCategory, SettingsPaneNavigator) -> Unit) {
    val reduce = LocalReduceMotion.current
    // Keyed by stack depth: each level scrolls independently (returning
    // restores where you left off), and levels beyond the current depth
    // are dropped on pop so the map can't grow without bound.
    val scrolls = remember(category) { mutableMapOf<Int, ScrollState>() }

    // Registers this navigator as the active leave guard while the pane
    // is composed.
    DisposableEffect(navigator) {
        // During the category crossfade both panes are composed, and the outgoing one is disposed
        // after the incoming one has registered, so disposal names its own navigator.
        SettingsLeaveGuards.setActive(navigator)
        onDispose { SettingsLeaveGuards.clearActive(navigator) }
    }

    // Drop scroll positions of levels deeper than the current stack.
    val depth = navigator.depth
    // Runs on every recomposition: popping from depth 3 to depth 1 drops the entries for levels 2
    // and 3, so pushing again later starts those levels at the top.
    scrolls.keys.removeAll { it > depth }

    // The stack depth keys the transition: a deeper page slides in from
    // the trailing edge, a shallower one is revealed beneath the outgoing
    // page as it slides out.
    AnimatedContent(
        targetState = depth to navigator.top,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            val duration = MacTokens.Motion.duration(250, reduce)
            val slide = tween<IntOffset>(duration, easing = FastOutSlowInEasing)
            val fade = tween<Float>(duration)
            if (targetState.first > initialState.first) {
                (slideInHorizontally(slide) { it } + fadeIn(fade))
                    .togetherWith(fadeOut(fade))
            } else {
                (fadeIn(fade))
                    .togetherWith(slideOutHorizontally(slide) { it } + fadeOut(fade))
                    .apply { targetContentZIndex = -1f }
            }
        },
        contentKey = { it.first },
        label = "push",
    ) { (level, page) ->
        // Headerless pages fill the whole detail area and draw their own
        // chrome.
        if (page != null && page.headerless) {
            Box(Modifier.fillMaxSize().tourTarget(SettingsTourTarget.DetailViewport)) {
                page.content()
            }
            // Headerless pages skip the header, scroll state and tour effect entirely.
            return@AnimatedContent
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            val headerInsets = Modifier
                .fillMaxWidth()
                .padding(start = MacTokens.Spacing.base, end = MacTokens.Spacing.base + MacTokens.Settings.scrollerReserve)
                .padding(top = MacTokens.Window.titleTop, bottom = MacTokens.Spacing.md)
            // A custom header receives pop as its back action and replaces OrgoPageHeader.
            val header = page?.header
            if (header != null) {
                Box(modifier = headerInsets, contentAlignment = Alignment.TopStart) {
                    header(navigator::pop)
                }
            } else {
                // At the root there is no back action, the category title is used and the
                // navigator's rootTrailing fills the trailing slot.
                OrgoPageHeader(
                    title = page?.title ?: category.title,
                    modifier = headerInsets,
                    onBack = if (page != null) navigator::pop else null,
                    trailing = if (page == null) navigator.rootTrailing else page.trailing,
                )
            }

            // Pages that manage their own scrolling declare
            // scrolls = false and get an unscrolled viewport.
            val viewport = Modifier
                .weight(1f)
                .fillMaxWidth()
                .tourTarget(SettingsTourTarget.DetailViewport)
            // Pages that scroll themselves get no entry in the scroll map and never run the tour
            // effect.
            if (page != null && !page.scrolls) {
                Box(
                    modifier = viewport
                        .padding(start = MacTokens.Spacing.base)
                        .padding(vertical = MacTokens.Window.frameInset),
                    contentAlignment = Alignment.TopStart,
                ) {
                    page.content()
                }
            } else {
                // getOrPut keeps an existing state, so returning to a level restores its offset;
                // only level 0 is seeded from ShellPreview.settingsScroll, deeper levels start at
                // 0.
                val scroll = scrolls.getOrPut(level) { ScrollState(if (level == 0) ShellPreview.settingsScroll else 0) }
                val tour = LocalSettingsTour.current

                // Rerun the tour effect whenever the tour step or the
                // category changes.
                if (tour != null && page == null) {
                    // Only the category root (page == null) drives the tour, and only when it uses
                    // the shared scroll state.
                    LaunchedEffect(tour.step, category) {
                        tourEffect(tour, category, scroll, reduce)
                    }
                }

                // The scrollbar overlays the trailing edge; the content
                // reserves room for it.
                Box(modifier = viewport, contentAlignment = Alignment.TopStart) {
                    // scrollFade sits outside verticalScroll so it applies to the fixed viewport
                    // rather than the moving content.
                    Box(
                        modifier = Modifier.fillMaxSize().scrollFade(scroll).verticalScroll(scroll),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The end padding matches the header's, leaving scrollerReserve free for
                        // the overlaid scrollbar so titles and content share one edge.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = MacTokens.Spacing.base, end = MacTokens.Spacing.base + MacTokens.Settings.scrollerReserve)
                                .padding(vertical = MacTokens.Window.frameInset),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (page != null) page.content() else pane(category, navigator)
                        }
                    }
                    // Declared last so it draws above the content along the trailing edge.
                    MacScrollbar(scroll, Modifier.align(Alignment.CenterEnd))
                }
            }
        }
    }
}
