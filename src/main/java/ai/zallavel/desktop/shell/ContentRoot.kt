package ai.zallavel.desktop.shell

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.GlassBackdrop
import ai.zallavel.desktop.components.LibrarySyncProtectionBanner
import ai.zallavel.desktop.components.LocalWindowBackdrop
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.MainWindowEventBanner
import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.OrgoPageHeader
import ai.zallavel.desktop.components.PageTitle
import ai.zallavel.desktop.components.RequestsFromIOSBanner
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.glassBackdropSource
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.components.rememberGlassBackdrop
import ai.zallavel.desktop.hub.liquidGlass
import ai.zallavel.desktop.onboarding.OnboardingTokens
import ai.zallavel.desktop.plan.PlanCelebration
import ai.zallavel.desktop.plan.celebrationBorder
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.LocalMacPalette
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** Width of the floating celebration panel. */
private val CELEBRATION_WIDTH = 520.dp

/** Layer order of the floats inside the overlay. */
private const val ONBOARDING_COVERED_Z = 0.5f
private const val SETTINGS_Z = 1f
private const val ONBOARDING_Z = 2f
private const val SHEETS_Z = 3f

/**
 * Root of the shell's composable tree. A [GlassBackdrop] is remembered here and
 * provided through [LocalWindowBackdrop] to everything below it.
 *
 * Everything is inset below the titlebar; while onboarding or a sheet is up the shell behind it
 * is blurred, the onboarding layer renders above the shell (below settings when those are open)
 * and sheets render above everything.
 */
@Composable
fun ContentRoot(model: ShellModel, slots: ShellSlots, modifier: Modifier = Modifier) {
    val colors = LocalMacPalette.current
    val reduce = LocalReduceMotion.current
    // Vertical slide distance of the settings layer, in pixels.
    val rise = with(LocalDensity.current) { 12.dp.roundToPx() }
    val windowBackdrop = rememberGlassBackdrop()
    // The provider wraps every layer, so all of them read one backdrop instance.
    CompositionLocalProvider(LocalWindowBackdrop provides windowBackdrop) {
        Box(
            modifier
                .fillMaxSize()
                .glassBackdropSource(windowBackdrop)
                .macBackground(colors)
        ) {
            val onboarding = slots.onboarding
            // Onboarding shows only when a slot is supplied and the model has not marked it completed.
            val onboardingUp = onboarding != null && !model.hasCompletedOnboarding
            val sheetUp = model.sheet != null
            // Goes from 0 to 1 while onboarding or a sheet is up, and drives the shell blur and cover.
            // It runs over 200 ms when a sheet is up and 300 ms otherwise.
            val surroundState = animateFloatAsState(
                if (!onboardingUp && !sheetUp) 0f else 1f,
                tween(MacTokens.Motion.duration(if (sheetUp) 200 else 300, reduce))
            )
            val surround by surroundState
            // Only onboarding adds the scrim, so a sheet alone gets blur and cover but no scrim.
            val dim by animateFloatAsState(
                if (onboardingUp) 1f else 0f,
                tween(MacTokens.Motion.duration(300, reduce))
            )

            Column(
                Modifier
                    .fillMaxSize()
                    .blur(OnboardingTokens.surroundBlur * surround, BlurredEdgeTreatment.Rectangle)
                    .padding(top = MacTokens.Window.titlebarHeight)
            ) {
                // weight(1f) gives the main detail all the height left below the titlebar inset.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    slots.mainDetail(model)
                    // Declared after the main slot so the Box draws it on top.
                    MainWindowNoticeToast(model, Modifier.align(Alignment.BottomCenter))
                }
            }

            // SETTINGS_Z draws settings above the cover and scrim, which stay at the default 0.
            AnimatedVisibility(
                visible = model.isShowingSettings,
                modifier = Modifier.zIndex(SETTINGS_Z),
                enter = fadeIn(tween(MacTokens.Motion.duration(250, reduce))) +
                    slideInVertically(tween(MacTokens.Motion.duration(250, reduce)), riseOffset(rise)),
                exit = fadeOut(tween(MacTokens.Motion.duration(250, reduce))) +
                    slideOutVertically(tween(MacTokens.Motion.duration(250, reduce)), riseOffset(rise)),
            ) {
                settingsLayer(sheetUp, colors, surroundState, model, slots)
            }

            // Cover and dim the blurred shell while onboarding or a sheet is up.
            if (surround > 0f) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = surround }
                        .macBackground(colors)
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = dim }
                        .background(colors.scrim)
                )
            }

            // Onboarding sits at ONBOARDING_COVERED_Z while settings are open, above the shell and
            // its cover (both at 0) but below settings. Otherwise it sits at ONBOARDING_Z, above
            // settings. Sheets stay at SHEETS_Z either way.
            AnimatedVisibility(
                visible = onboardingUp,
                modifier = Modifier.zIndex(if (model.isShowingSettings) ONBOARDING_COVERED_Z else ONBOARDING_Z),
                enter = fadeIn(tween(MacTokens.Motion.duration(300, reduce))),
                exit = fadeOut(tween(MacTokens.Motion.duration(300, reduce))),
            ) {
                ContentRootContent(model, reduce, onboarding)
            }

            Box(Modifier.zIndex(SHEETS_Z)) {
                ShellSheets(model, slots)
            }
        }
    }
}

// Slide offset that ignores the measured size and always uses the fixed rise.
private fun riseOffset(rise: Int): (Int) -> Int = { rise }

/**
 * The full-window settings layer: the Settings frame below the titlebar, blurred by
 * the [surround] value while the sheet is up.
 */
@Composable
private fun AnimatedVisibilityScope.settingsLayer(
    sheetUp: Boolean,
    colors: MacPalette,
    surround: State<Float>,
    model: ShellModel,
    slots: ShellSlots,
) {
    // The radius is zero unless the sheet is up, so the surround blurs only while it shows. Blur
    // comes before background and padding, so the background blurs too.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .blur(
                radius = OnboardingTokens.surroundBlur * (if (sheetUp) surround.value else 0f),
                edgeTreatment = BlurredEdgeTreatment.Rectangle,
            )
            .macBackground(colors)
            // Below the titlebar.
            .padding(top = MacTokens.Window.titlebarHeight),
    ) {
        // Keyed on model, these callbacks stay the same objects across recompositions and are
        // rebuilt only when the model changes.
        SettingsFrame(
            selected = model.settingsCategory,
            onSelect = remember(model) {
                { category: SettingsCategory -> model.settingsCategory = category }
            },
            onClose = remember(model) { model::closeSettings },
            pane = slots.settingsPane,
        )
    }
}

/**
 * Alpha tops out at half: a surround of 1f gives 0.5f. The value is read inside the layer block.
 */
private fun Modifier.surroundAlphaLayer(surround: State<Float>): Modifier =
    graphicsLayer { alpha = surround.value * 0.5f }

private fun Modifier.dimAlphaLayer(dim: State<Float>): Modifier =
    graphicsLayer { alpha = dim.value }

private fun Modifier.alphaLayer(alpha: State<Float>): Modifier =
    graphicsLayer { this.alpha = alpha.value }

// Animated content layer of ContentRoot: a fading, full-size box that holds the
// onboarding flow and, while settings are shown, a pointer-input layer over it.
@Composable
private fun AnimatedVisibilityScope.ContentRootContent(
    model: ShellModel,
    reduce: Boolean,
    onboarding: (@Composable (() -> Unit) -> Unit)?,
) {
    val isShowingSettings = model.isShowingSettings
    // The alpha target and both branches below follow this one value, so all three switch in the
    // same composition.
    val contentAlpha by animateFloatAsState(
        targetValue = if (isShowingSettings) 0f else 1f,
        animationSpec = tween(durationMillis = MacTokens.Motion.duration(250, reduce)),
    )

    // At alpha 0 the content is still composed and laid out; it is only invisible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = contentAlpha }
            .then(
                if (isShowingSettings) {
                    Modifier
                } else {
                    // Consumes clicks on the visible content without an indication.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When onboarding is null the box stays empty. The callback can run more than once and
        // only ever sets the flag to true.
        onboarding?.invoke {
            model.setOnboardingCompleted(true)
        }

        // Declared after onboarding, so it is drawn above it. matchParentSize leaves the box's own
        // size unchanged.
        if (isShowingSettings) {
            // Pointer-input layer over the content while settings are shown.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) { },
            )
        }
    }
}

/* -------------------------------------------------------------------------- */
/* Sheets                                                                     */
/* -------------------------------------------------------------------------- */

@Composable
private fun ShellSheets(
    model: ShellModel,
    slots: ShellSlots,
) {
    val reduce = LocalReduceMotion.current
    val sheet = model.sheet
    AnimatedVisibility(
        visible = sheet != null,
        enter = fadeIn(tween(MacTokens.Motion.duration(200, reduce))),
        exit = fadeOut(tween(MacTokens.Motion.duration(200, reduce))),
    ) {
        // AnimatedVisibility still composes its content during the fade-out, when sheet is already
        // null; the sheet switch then draws only the scrim.
        AnimatedSheetContent(model, sheet, slots)
    }
}

@Composable
internal fun AnimatedVisibilityScope.AnimatedSheetContent(model: ShellModel, sheet: ShellSheet?, slots: ShellSlots) {
    // Remembered per model so recompositions reuse the same close lambda instead of creating a new
    // one. Setting the sheet to null is what dismisses every sheet.
    val close = remember(model) { { model.sheet = null } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Mac.colors.scrim)
            // Consumes clicks on the scrim so they don't reach the content behind it.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
            .padding(top = MacTokens.Window.titlebarHeight),
        contentAlignment = Alignment.TopCenter
    ) {
        when (sheet) {
            ShellSheet.KeyboardShortcuts -> KeyboardShortcutsSheet(close)
            ShellSheet.SendFeedback -> MacSheet("Send Feedback", close, MacTokens.Modal.largeWidth, MacTokens.Modal.largeHeight) {
                shellSheetsFeedback(slots, close, this)
            }
            ShellSheet.Logs -> MacSheet("Logs", close, width = MacTokens.Modal.logsWidth) {
                shellSheetsLogs(slots, close, this)
            }
            ShellSheet.LibrarySyncReview -> MacSheetPanel { shellSheetsLibrarySync(slots, close) }
            ShellSheet.LeaveHousehold -> MacSheetPanel { shellSheetsLeaveHousehold(slots, close) }
            ShellSheet.UpdateReminder -> MacSheetPanel { shellSheetsUpdateReminder(slots, close) }
            ShellSheet.UpdateResult -> MacSheetPanel { shellSheetsUpdateResult(slots, close) }
            // With no celebration tier this branch renders nothing, leaving only the scrim, which
            // still blocks clicks to the content behind it.
            ShellSheet.Celebration -> model.celebrationTier?.let { tier ->
                val corner = MacTokens.Corner.lgPlus
                // The same corner value goes to both the panel and its content so their rounded
                // shapes match.
                MacSheetPanel(corner = corner) { shellSheetsCelebration(corner, tier, close) }
            }
            // A null sheet still draws the scrim and its click-blocker, just with no panel.
            null -> Unit
        }
    }
}

/**
 * The RowScope receiver means this can only be called inside a row.
 */
@Composable
private fun RowScope.MacSheetCloseButton(onClose: () -> Unit) {
    OrgoGlassCloseButton(label = "Close", onClick = onClose)
}

/** The Keyboard Shortcuts sheet: the [KeyboardShortcutList] reference in a [MacSheet]. */
@Composable
fun KeyboardShortcutsSheet(close: () -> Unit) {
    MacSheet(KeyboardShortcuts.TITLE, close) {
        KeyboardShortcutList(Modifier.weight(1f))
    }
}

/**
 * Each sheet here forwards to its ShellSlots slot, which gets close as its only way to dismiss
 * itself.
 */
@Composable
private fun shellSheetsFeedback(
    s: ShellSlots, close: () -> Unit, c: ColumnScope,
) = s.sendFeedback(close)

@Composable
private fun shellSheetsLogs(
    s: ShellSlots, close: () -> Unit, c: ColumnScope,
) = s.logs(close)

/**
 * These sheets take no column scope; close is all the slot receives.
 */
@Composable
private fun shellSheetsLibrarySync(s: ShellSlots, close: () -> Unit) =
    s.librarySyncReview(close)

@Composable
private fun shellSheetsLeaveHousehold(s: ShellSlots, close: () -> Unit) =
    s.leaveHousehold(close)

@Composable
private fun shellSheetsUpdateReminder(s: ShellSlots, close: () -> Unit) =
    s.updateReminder(close)

/**
 * The update result sheet is dismissed the same way, through the close it is handed.
 */
@Composable
private fun shellSheetsUpdateResult(s: ShellSlots, close: () -> Unit) =
    s.updateResult(close)

// The wrapper draws the celebration border, so the celebration itself takes its sheet form.
@Composable
private fun shellSheetsCelebration(
    corner: Dp, tier: Tier, close: () -> Unit,
) = Box(
    Modifier
        .width(CELEBRATION_WIDTH)
        .background(MacColors.modalBackground)
        .celebrationBorder(corner),
) { PlanCelebration(tier = tier, onClose = close, asSheet = true) }

/**
 * A modal sheet with a shadowed, clickable, rounded panel, a page header and a content area.
 */
@Composable
fun MacSheet(
    title: String,
    onClose: () -> Unit,
    width: Dp = MacTokens.Modal.mediumWidth,
    height: Dp = MacTokens.Modal.mediumHeight,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    // One shape serves both shadow and clip so their corners line up.
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Height is capped at the main window height minus xl spacing, so a taller request shrinks to
    // that limit and a shorter one is kept. The shadow comes before the clip so it is not clipped
    // away.
    Column(
        modifier = Modifier
            .size(width, height.coerceAtMost(MacTokens.Window.mainHeight - MacTokens.Spacing.xl))
            .macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
            .clip(shape)
            .macBackground(colors)
            // Takes clicks on the panel itself without showing an indication.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        OrgoPageHeader(
            title = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MacTokens.Modal.padding, vertical = MacTokens.Spacing.md),
        ) {
            // Nothing else in the sheet calls onClose; clicks on the panel do nothing.
            MacSheetCloseButton(onClose)
        }
        // The weight gives the content all the height left below the header. There is no top
        // padding because the header's vertical padding already sets that gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(
                    start = MacTokens.Modal.padding,
                    end = MacTokens.Modal.padding,
                    bottom = MacTokens.Modal.padding,
                ),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** The rounded, shadowed surface the shell's modal sheets are drawn on. Clicks on the
 *  panel are consumed without any visual feedback, so they don't reach what lies behind it. */
@Composable
fun MacSheetPanel(corner: Dp = MacTokens.Corner.lg, content: @Composable () -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(corner)
    // The shadow is applied before clip so it is drawn outside the rounded outline instead of
    // being cut off. The background comes after clip so its corners follow the shape.
    val panel =
        Modifier.macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
            .clip(shape)
            .macBackground(colors)
    Box(
        modifier = panel.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Fills its parent with the title pinned top-left and a Settings button centered at the bottom.
 */
@Composable
fun MainDetailPlaceholder(model: ShellModel) {
    Box(
        modifier =
            Modifier.fillMaxSize()
                .padding(
                    start = MacTokens.Spacing.base,
                    top = MacTokens.Spacing.sm,
                    end = MacTokens.Spacing.base,
                    bottom = MacTokens.Spacing.xxxl,
                )
    ) {
        PageTitle(title = "ZallaVel", modifier = Modifier.align(Alignment.TopStart))
        // Keyed on model, the same lambda instance is kept across recompositions and replaced only
        // when a different model is passed.
        val openSettings = remember(model) { { -> model.openSettings() } }
        SolidButton(
            label = "Settings",
            onClick = openSettings,
            modifier = Modifier.align(Alignment.BottomCenter),
            leading = MacGlyphs.gearshape,
        )
    }
}

/* -------------------------------------------------------------------------- */
/* Main-window event banners                                                  */
/* -------------------------------------------------------------------------- */

/** Main-window banner stack; one notice is shown at a time and a stepper cycles through them. */
@Composable
private fun MainWindowNoticeToast(model: ShellModel, modifier: Modifier = Modifier) {
    val banners = model.banners
    val sync = model.librarySync
    // Ordered main-window banner entries; each takes the shared stepper as its accessory.
    val notices = buildList<Pair<String, @Composable (stepper: (@Composable () -> Unit)?) -> Unit>> {
        if (sync.shouldShow) add("librarySync" to { stepper ->
            MainWindowNoticeToastLibrarySync(sync, model, stepper)
        })
        banners.actionFailure?.let { failure -> add("actionFailure" to { stepper ->
            MainWindowNoticeToastFailure(failure, banners, stepper)
        }) }
        banners.removalFailure?.let { failure -> add("removalFailure" to { stepper ->
            MainWindowNoticeToastRemovalFailure(failure, banners, stepper)
        }) }
        banners.iosRequests?.let { requests -> add("iosRequests" to { stepper ->
            MainWindowNoticeToastIosRequests(requests, banners, stepper)
        }) }
        if (banners.suggestsHouseholdInvites) add("household" to { stepper ->
            MainWindowNoticeToastHouseholdInvites(banners, model, stepper)
        })
        if (banners.planUnconfirmed) add("planUnconfirmed" to { stepper ->
            MainWindowNoticeToastPlanUnconfirmed(banners, stepper)
        })
        banners.unreachableServerNames?.let { names -> add("unreachable" to { stepper ->
            UnreachableServersBanner(names, banners, model, stepper)
        }) }
    }
    val reduce = LocalReduceMotion.current
    val colors = Mac.colors
    // Index of the notice in front, clamped to the current stack.
    val index = remember { mutableIntStateOf(0) }
    // The upper bound is floored at 0 because with no notices it would be -1, and coerceIn throws
    // when the range is empty. A stale index is only clamped, never reset: with index 2 and a
    // stack that drops from 3 to 2 notices, shown is 1.
    val shown = index.intValue.coerceIn(0, (notices.size - 1).coerceAtLeast(0))
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    AnimatedVisibility(
        visible = notices.isNotEmpty(),
        modifier = modifier,
        enter = fadeIn(tween(MacTokens.Motion.duration(250, reduce))) + slideInVertically(tween(MacTokens.Motion.duration(250, reduce))) { -it / 2 },
        exit = fadeOut(tween(MacTokens.Motion.duration(200, reduce))),
    ) {
        NoticeContent(notices, shown, shape, colors, index)
    }
}

@Composable
private fun MainWindowNoticeToastLibrarySync(
    librarySync: LibrarySyncProtection,
    model: ShellModel,
    accessory: (@Composable () -> Unit)?,
) {
    LibrarySyncProtectionBanner(
        message = librarySync.message,
        onReview = remember(model) { { model.sheet = ShellSheet.LibrarySyncReview } },
        onDismiss = remember(librarySync) { { librarySync.dismissed = true } },
        floating = true,
        accessory = accessory,
    )
}

@Composable
private fun MainWindowNoticeToastFailure(
    failure: String,
    banners: MainWindowBanners,
    accessory: (@Composable () -> Unit)?,
) {
    OrgoInlineErrorRow(
        title = "Didn’t Go Through",
        message = failure,
        onDismiss = remember(banners) { { banners.actionFailure = null } },
        floating = true,
        accessory = accessory,
    )
}

@Composable
private fun MainWindowNoticeToastRemovalFailure(
    failure: String,
    banners: MainWindowBanners,
    accessory: (@Composable () -> Unit)?,
) {
    OrgoInlineErrorRow(
        title = "Couldn’t Remove",
        message = failure,
        onDismiss = remember(banners) { { banners.removalFailure = null } },
        floating = true,
        accessory = accessory,
    )
}

@Composable
private fun MainWindowNoticeToastIosRequests(
    requests: MainWindowBanners.IOSRequests,
    banners: MainWindowBanners,
    accessory: (@Composable () -> Unit)?,
) {
    RequestsFromIOSBanner(
        message = iosRequestsMessage(requests),
        onSend = remember(banners) {
            {
                // Both actions clear the iOS notice. Only Send also processes the requests, and it
                // does so after clearing.
                banners.iosRequests = null
                banners.processIOSRequests()
            }
        },
        onDismiss = remember(banners) { { banners.iosRequests = null } },
        floating = true,
        accessory = accessory,
    )
}

@Composable
private fun MainWindowNoticeToastHouseholdInvites(
    banners: MainWindowBanners,
    model: ShellModel,
    accessory: (@Composable () -> Unit)?,
) {
    MainWindowEventBanner(
        glyph = MacGlyphs.person2Fill,
        title = "Send Household Invites?",
        message = "Invite household members so they hear when their requests are ready.",
        primaryTitle = "Invite Members",
        onPrimary = remember(banners, model) {
            {
                // Both buttons clear the suggestion. Invite Members also opens the Requests
                // settings.
                banners.suggestsHouseholdInvites = false
                model.openSettings(SettingsCategory.Requests)
            }
        },
        dismissTitle = "Not Now",
        onDismiss = remember(banners) { { banners.suggestsHouseholdInvites = false } },
        floating = true,
        accessory = accessory,
    )
}

@Composable
private fun MainWindowNoticeToastPlanUnconfirmed(
    banners: MainWindowBanners,
    accessory: (@Composable () -> Unit)?,
) {
    MainWindowEventBanner(
        glyph = MacGlyphs.wifiExclamation,
        title = "Plan Not Confirmed",
        message = "Can't reach ZallaVel to confirm your plan. Paid features resume when you're back online.",
        primaryTitle = "Try Again",
        onPrimary = remember(banners) { { banners.retryPlan() } },
        dismissTitle = "Not Now",
        onDismiss = remember(banners) { { banners.planUnconfirmed = false } },
        floating = true,
        accessory = accessory,
    )
}

/**
 * [names] goes into the message as already-joined text. Re-run Setup clears the banner and marks
 * onboarding incomplete, sending the user back through onboarding.
 */
@Composable
private fun UnreachableServersBanner(names: String, banners: MainWindowBanners, model: ShellModel, accessory: (@Composable () -> Unit)?) {
    // Every action clears the unreachable-servers list so the banner goes away.
    MainWindowEventBanner(
        glyph = MacGlyphs.wifiExclamation,
        title = "Media Servers Unreachable",
        message = "Couldn't reach $names. Update their addresses in Integrations.",
        primaryTitle = "Open Integrations",
        onPrimary = {
            banners.unreachableServerNames = null
            model.openSettings(SettingsCategory.Integrations)
        },
        dismissTitle = "Continue Offline",
        onDismiss = {
            banners.unreachableServerNames = null
        },
        secondaryTitle = "Re-run Setup",
        onSecondary = {
            banners.unreachableServerNames = null
            model.setOnboardingCompleted(false)
        },
        floating = true,
        accessory = accessory,
    )
}

/**
 * Integer division truncates toward zero: 7 gives 3 and -7 gives -3.
 */
private fun halve(element: Int): Int = element / 2

/**
 * Content of the notice card: shows the notice at [shown] on a glass surface, with a stepper when more than one
 * notice is queued. The stepper callbacks write the new position into [index].
 */
@Composable
private fun AnimatedVisibilityScope.NoticeContent(
    notices: List<Pair<String, @Composable (stepper: (@Composable () -> Unit)?) -> Unit>>,
    shown: Int,
    shape: RoundedCornerShape,
    colors: MacPalette,
    index: MutableIntState,
) {
    // An out-of-range or negative position, or an empty list, draws nothing instead of throwing.
    val (key, notice) = notices.getOrNull(shown) ?: return
    // Floating card: shadow plus the shared liquid-glass surface.
    val surface = Modifier
        .padding(start = MacTokens.Spacing.base, end = MacTokens.Spacing.base, bottom = MacTokens.Window.noticeBottomInset)
        .widthIn(max = MacTokens.Window.noticeMaxWidth)
        .width(IntrinsicSize.Max)
        .macShadow(HubColors.scrim(0.2f), HubTokens.Shadow.floatingBarRadius, HubTokens.Shadow.floatingBarY, shape)
        .clip(shape)
        .liquidGlass(
            palette = colors,
            shape = shape,
        )
        .let {
            // Dark mode adds the elevated card background; light mode keeps the plain glass.
            if (colors.isLight) it else it.background(colors.cardBackgroundElevated, shape)
        }
    // The surface modifier's padding sits outside the shadow and glass, so the inset stays
    // transparent.
    Box(surface, Alignment.TopStart) {
        // Stepper only for multi-notice stacks; a single notice gets none.
        val stepper: (@Composable () -> Unit)? =
            if (notices.size > 1)
                {
                    {
                        // The stepper gets a 1-based position, so the third of three notices
                        // passes 3 and 3. Back and forward clamp to 0 and size - 1 rather than
                        // wrapping, so pressing back on the first notice writes 0 again.
                        NoticeStepper(shown + 1, notices.size, { index.intValue = (shown - 1).coerceAtLeast(0) }, { index.intValue = (shown + 1).coerceAtMost(notices.size - 1) })
                    }
                }
            else null

        // Key the notice by its id so switching notices starts a fresh composition.
        key(key) { notice(stepper) }
    }
}

@Composable
private fun NoticeStepper(
    position: Int,
    count: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = Mac.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Position is 1-based, so Previous is disabled at 1 and Next at count; for example, at "3
        // of 3" only Previous works.
        StepperChevron(MacGlyphs.chevronLeft, "Previous notice", position > 1, onPrevious)
        Text("$position of $count", style = MacType.caption, color = colors.secondaryText)
        StepperChevron(MacGlyphs.chevronRight, "Next notice", position < count, onNext)
    }
}

@Composable
private fun StepperChevron(
    glyph: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    Box(
        modifier =
            Modifier
                .size(MacTokens.IconSize.xl)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick)
                .semantics { stepperChevronLabel(label, this) },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph,
            MacTokens.IconSize.sm,
            if (enabled) colors.primaryText else colors.primaryText.copy(alpha = 0.3f),
        )
    }
}

private fun iosRequestsMessage(r: MainWindowBanners.IOSRequests): String {
    // A count of exactly 1 takes the singular; 0 and anything above take the plural. For example,
    // count 2 gives "A, B were added on iOS. Send them to your media server?"
    val one = r.count == 1
    return "${r.names} ${if (one) "was" else "were"} added on iOS. " +
        "Send ${if (one) "it" else "them"} to your media server?"
}

/** Announces the button name. */
private fun stepperChevronLabel(label: String, receiver: SemanticsPropertyReceiver) {
    // The box holds only a glyph, so this description is what screen readers announce;
    // onClickLabel names only the click action.
    receiver.contentDescription = label
}
