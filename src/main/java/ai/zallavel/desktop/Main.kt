package ai.zallavel.desktop

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.settings.AppDisplayMode
import ai.zallavel.desktop.detail.discoverDetailPage
import ai.zallavel.desktop.discover.DiscoverView
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.household.LeaveHouseholdSheet
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.hub.HubPreview
import ai.zallavel.desktop.hub.StatisticsDashboardView
import ai.zallavel.desktop.integrations.ArrRootFolders
import ai.zallavel.desktop.integrations.IntegrationsPane
import ai.zallavel.desktop.integrations.ListCards
import ai.zallavel.desktop.integrations.MediaServerCards
import ai.zallavel.desktop.lists.ListsSeams
import ai.zallavel.desktop.lists.ListsSettingsPane
import ai.zallavel.desktop.onboarding.OnboardingDeps
import ai.zallavel.desktop.onboarding.OnboardingView
import ai.zallavel.desktop.onboarding.StackWiring
import ai.zallavel.desktop.pipeline.LibrarySyncReviewSheet
import ai.zallavel.desktop.pipeline.PipelineShell
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.plan.LocalPlanAccess
import ai.zallavel.desktop.plan.PlanAccess
import ai.zallavel.desktop.plan.ServerPaddleCheckout
import ai.zallavel.desktop.platform.WindowsToast
import ai.zallavel.desktop.requests.WatchlistSettingsView
import ai.zallavel.desktop.screens.AccountScreen
import ai.zallavel.desktop.settings.AboutPane
import ai.zallavel.desktop.settings.AutomationPane
import ai.zallavel.desktop.settings.FeedbackEnvironment
import ai.zallavel.desktop.settings.FeedbackPage
import ai.zallavel.desktop.settings.FileNamingPane
import ai.zallavel.desktop.settings.FoldersPane
import ai.zallavel.desktop.settings.LocalSettingsTour
import ai.zallavel.desktop.settings.PreferencesPane
import ai.zallavel.desktop.settings.SettingsSeams
import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.settings.SettingsTourOverlay
import ai.zallavel.desktop.settings.TroubleshootingPane
import ai.zallavel.desktop.settings.kind
import ai.zallavel.desktop.shell.ContentRoot
import ai.zallavel.desktop.shell.OnboardingRecord
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellPreview
import ai.zallavel.desktop.shell.ShellSheet
import ai.zallavel.desktop.shell.ShellSlots
import ai.zallavel.desktop.shell.ShellTray
import ai.zallavel.desktop.shell.SingleInstance
import ai.zallavel.desktop.platform.DesktopAppServices
import ai.zallavel.desktop.platform.FfmpegAudioDecoder
import ai.zallavel.desktop.shell.TitleStrip
import ai.zallavel.desktop.stack.PlexFirstSetup
import ai.zallavel.desktop.stack.StackLinker
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.FileKeyValueStore
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.SystemReduceMotion
import ai.zallavel.desktop.update.AppUpdater
import ai.zallavel.desktop.update.UpdateReminderSheet
import ai.zallavel.desktop.update.UpdateResultSheet
import ai.zallavel.desktop.update.UpdateState
import ai.zallavel.desktop.update.Updates
import ai.zallavel.desktop.update.UpdatesCard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.application
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import java.awt.SystemTray
import java.awt.Window as AwtWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.ByteArrayInputStream
import java.io.File

import javax.imageio.ImageIO
import javax.swing.UIManager

import kotlin.system.exitProcess

import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.jetbrains.skia.Image

private const val WINDOW_TITLE = "ZallaVel"
private const val TOUR_PREFERENCES_NAME = "settings_tour"

fun main(args: Array<String>) {
    // If the system look and feel can't be set, Swing's default is kept and startup continues.
    runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
    val launchCategory = WindowsToast.categoryFrom(args.firstOrNull())
    // Replaced once the window exists; later launches are forwarded here by the running instance.
    var activate: (String?) -> Unit = {}
    // acquire returns false when another instance already holds the lock, so this process exits.
    // The lambda reads activate at call time, so forwarded launches reach whatever activate holds
    // by then, not this initial no-op.
    if (!SingleInstance.acquire(launchCategory) { activate(it) }) exitProcess(0)
    DesktopAppServices.configureLogging()
    FfmpegAudioDecoder.install()
    DesktopGraph.services.start()

    val onboarded = OnboardingRecord(
        { DesktopGraph.settingsStore.hasCompletedOnboarding },
        { DesktopGraph.settingsStore.hasCompletedOnboarding = it },
    )
    val shell = ShellModel(
        FileKeyValueStore(File(DesktopPlatform.dataDirectory, "zallavel_shell.json")),
        onboarded,
    )
    ShellPreview.apply(shell)
    HubPreview.apply { HubGraph.coordinator }
    val appIcon = BitmapPainter(Image.makeFromEncoded(resource("/icon/app.png")).toComposeImageBitmap())
    val trayImage: java.awt.Image = ImageIO.read(ByteArrayInputStream(resource("/icon/tray.png")))
    // Tray support is checked once. Without it there is no tray, closing quits, and menu-bar mode
    // is ignored.
    val trayShows = SystemTray.isSupported()
    // Read once before composition, so the relaunch toast or sheet and the initial visibility all
    // see the same outcome.
    val updateOutcome = Updates.takeOutcome()

    application {
        // After an update relaunch the window keeps the visibility recorded in the outcome; an
        // ordinary launch starts visible.
        val windowVisible = remember { mutableStateOf(updateOutcome?.windowVisible ?: true) }
        val appScope = rememberCoroutineScope()
        val mainWindow = remember { mutableStateOf<AwtWindow?>(null) }
        val updater: AppUpdater? = remember {
            if (!Updates.supported) {
                null
            } else {
                Updates.create(
                    appScope,
                    // Prompt only while the pipeline is idle, onboarding is done and the window isn't in use.
                    {
                        // The shell's onboarding flag and the pipeline state are read each time
                        // the updater asks, not captured here.
                        !HubGraph.coordinator.processing.value && shell.hasCompletedOnboarding &&
                            !(windowVisible.value && mainWindow.value?.isFocused == true)
                    },
                    { windowVisible.value },
                    this::exitApplication,
                ).also { it.start() }
            }
        }

        val settingsStore = DesktopGraph.settingsStore
        val seams = remember { SettingsSeams() }
        val automationPlan = DesktopGraph.automationPlan
        // Installed once for the lifetime of the application composition.
        remember {
            PipelineShell.install(shell, seams, appScope)
        }
        val tour = remember {
            SettingsTourController(
                FileKeyValueStore(File(DesktopPlatform.dataDirectory, "$TOUR_PREFERENCES_NAME.json")),
                appScope,
                { settingsStore.autoApplyRenames },
                { category -> shell.openSettings(category) },
                { shell.closeSettings(); seams.showMainWindowForTour() },
                settingsStore.revision,
            )
        }
        LaunchedEffect(tour) { watchTour(shell, tour) }

        val windowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(MacTokens.Window.mainWidth, MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight),
        )

        fun showWindow() = showWindow(windowState, windowVisible)

        // Reassigned on every recomposition so forwarded launches always use the current
        // showWindow and updater. It shows and un-minimizes the window before routing the
        // category.
        activate = { category ->
            showWindow()
            routeNotification(shell, category, updater)
        }
        LaunchedEffect(Unit) { routeNotification(shell, launchCategory, updater) }

        if (updater != null) {
            // A relaunch after an update reports how it went; a hidden window gets a toast instead.
            LaunchedEffect(Unit) { UpdateResultNotice(updateOutcome, updater, windowVisible)() }
            val promptState = updater.prompt.collectAsState()
            val prompt by promptState
            // The reminder, or else the update result, becomes a sheet only while the window is
            // visible, no other sheet is open and onboarding is done. Keying the effect on canShow
            // retries a pending prompt as soon as those conditions hold.
            val canShow = windowVisible.value && shell.sheet == null && shell.hasCompletedOnboarding
            LaunchedEffect(prompt, canShow, Updates.result) { UpdateSheetPrompt(canShow, shell, promptState)() }
            // Keyed on the version, so a hidden window gets one update-ready toast per offered
            // version rather than one per emission.
            LaunchedEffect(prompt?.version) { UpdateAvailableNotice(promptState, windowVisible)() }
        }

        // Reassigned on every recomposition so the tour always shows the window through the
        // current state.
        seams.showMainWindowForTour = ::showWindow
        // With a tray the window only hides; without one, closing it quits.
        val hideOrQuit: () -> Unit = if (trayShows) {
            { windowVisible.value = false }
        } else {
            this::exitApplication
        }
        // Closing is ignored until onboarding is complete, so the window can't be hidden or quit
        // mid-setup.
        val closeWindow: () -> Unit = { if (shell.hasCompletedOnboarding) hideOrQuit() }

        if (trayShows) {
            ShellTray(
                shell,
                trayImage,
                WINDOW_TITLE,
                { themeKind() ?: settingsStore.appTheme.kind() },
                ::showWindow,
                {
                    showWindow()
                    // The tray's notification action routes whatever category the notifier
                    // recorded for the last click. Nothing happens when it has none.
                    routeNotification(shell, DesktopGraph.notifier.takeClickedCategory(), updater)
                },
                updater?.let { u ->
                    val state by u.state.collectAsState()
                    (state as? UpdateState.Ready)?.let { ready ->
                        "Update to ${ready.feed.version}\u2026" to u::showReady
                    }
                },
            )
        }

        val displayRevision by settingsStore.revision.collectAsState()
        // Recomputed only when the settings revision changes. Menu-bar mode needs a working tray,
        // otherwise the window could never be reached again.
        val trayOnly = remember(displayRevision) {
            trayShows && settingsStore.appDisplayMode == AppDisplayMode.MENU_BAR
        }
        // Read once at startup, then refreshed by the focus listener below.
        val reduceMotion = remember { mutableStateOf(SystemReduceMotion.read()) }

        // While the settings tour is active its keys go to the tour first; the shortcuts get the
        // rest.
        Window(
            onCloseRequest = closeWindow,
            state = windowState,
            visible = windowVisible.value,
            title = WINDOW_TITLE,
            icon = appIcon,
            undecorated = true,
            resizable = false,
            onPreviewKeyEvent = shortcutHandler(tour, shell, closeWindow, this),
        ) {
            LaunchedEffect(Unit) { roundCorners() }
            LaunchedEffect(Unit) { mainWindow.value = window }
            // Each time the window becomes visible it is also brought to the front.
            LaunchedEffect(windowVisible.value) {
                if (windowVisible.value) window.toFront()
            }
            // Re-applied on every visibility change as well as when the display mode changes.
            LaunchedEffect(trayOnly, windowVisible.value) {
                applyTaskbarPresence(trayOnly)
            }
            LaunchedEffect(Unit) {
                collectSendFeedback(shell, windowState, windowVisible)
            }
            // The system reduce-motion setting is re-read whenever the window regains focus.
            DisposableEffect(Unit) {
                val motion = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        reduceMotion.value = SystemReduceMotion.read()
                    }

                    override fun windowLostFocus(e: WindowEvent?) = Unit
                }
                window.addWindowFocusListener(motion)
                onDispose { window.removeWindowFocusListener(motion) }
            }

            val scope = rememberCoroutineScope()
            val account = remember {
                AccountModel(scope, DesktopGraph.auth, DesktopGraph.settings, DesktopGraph.signIn)
            }
            LaunchedEffect(account) { startAccount(account) }
            val household = remember(account) {
                HouseholdModel(
                    account,
                    DesktopGraph.settings,
                    DesktopGraph.clientInfo,
                    ServerPaddleCheckout(DesktopGraph.server.transport),
                    HouseholdActions(
                        DesktopGraph.server.transport,
                        DesktopGraph.server.householdProfiles,
                        DesktopGraph.server.watchlist,
                    ) { DesktopGraph.server.watchlist.refresh() },
                    scope,
                )
            }
            // Household standing is refreshed whenever the window regains focus.
            DisposableEffect(household) {
                // Its refresh is launched in the application scope rather than the window's
                // composition scope.
                val focus = ai.zallavel.desktop.WindowFocusListener(seams, household, appScope)
                window.addWindowFocusListener(focus)
                onDispose { window.removeWindowFocusListener(focus) }
            }
            // Standing feeds the shell and the automation plan, and purchases the celebration,
            // through separate collectors, so one collector blocking doesn't hold up another.
            LaunchedEffect(household) {
                householdEffect(household, seams, shell, account)
            }
            LaunchedEffect(household) {
                followStanding(household, automationPlan)
            }
            LaunchedEffect(household) { collectPurchaseSuccess(household, shell) }
            LaunchedEffect(Unit) { startHub() }
            LaunchedEffect(Unit) {
                val media = DesktopGraph.media
                val linker = StackLinker(OkHttpClient(), libraries = { StackWiring.mediaLibraries(settingsStore) })
                WatchPlexLibrariesAction(media, PlexFirstSetup(media.plex, media.mediaHttp, linker, false))(this)
            }
            LaunchedEffect(Unit) { AdoptArrUiDeps(DesktopGraph.arrUi)(this) }
            // Keyed on the flag, so programs are arranged at launch and again once onboarding completes.
            LaunchedEffect(shell.hasCompletedOnboarding) { arrangeStartup() }
            LaunchedEffect(Unit) { StackWiring.mediaServerFirewall(StackSetupModel.defaultRoot(), DesktopGraph.media.mediaHttp).watch(this) }
            LaunchedEffect(Unit) { ArrRootFolders.start(this, settingsStore, DesktopGraph.arrUi) }
            LaunchedEffect(Unit) { PipelineUi.statusPollingService.start() }
            LaunchedEffect(Unit) { DesktopGraph.notifier.start() }
            LaunchedEffect(Unit) { shell.restore() }
            LaunchedEffect(Unit) {
                // Checked once on first composition. If onboarding is still pending, any saved
                // tour is not resumed here.
                if (shell.hasCompletedOnboarding) TourStart(tour)()
            }
            LaunchedEffect(Unit) { combineSettingsState(settingsStore, account, seams) }
            // Coming forward pulls newer synced settings and sends queued feedback.
            DisposableEffect(Unit) {
                val forward = ForwardWindowListener()
                window.addWindowFocusListener(forward)
                onDispose { window.removeWindowFocusListener(forward) }
            }
            DisposableEffect(Unit) {
                val forward = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        // Tracks whether the main window is focused, for WindowsToast.
                        WindowsToast.appFocused = true
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        WindowsToast.appFocused = false
                    }
                }
                window.addWindowFocusListener(forward)
                onDispose { window.removeWindowFocusListener(forward) }
            }

            val feedback = remember {
                FeedbackEnvironment(
                    DesktopGraph.feedbackOutbox,
                    settingsStore,
                    seams,
                    DesktopGraph.feedbackInstallId,
                ) { window }
            }

            // Slots are rebuilt only when the account or household instance changes, and their
            // lambdas read other state when they run.
            val slots = remember(account, household) {
                ShellSlots(
                    ComposableSingletonsMain.lambda2048984895,
                    { category, navigator ->
                        CompositionLocalProvider(LocalPlanAccess provides PlanAccess(household, navigator)) {
                            when (category) {
                                SettingsCategory.Preferences ->
                                    PreferencesPane(settingsStore, seams) { AccountScreen(account, household, navigator) }
                                SettingsCategory.About -> AboutPane(
                                    navigator,
                                    updater?.let { u ->
                                        @Composable {
                                            UpdatesCard(u) {
                                                Updates.result = Updates.Result.WhatsNew
                                                shell.sheet = ShellSheet.UpdateResult
                                            }
                                        }
                                    },
                                )
                                SettingsCategory.Automation -> {
                                    // Reassigned each time the Automation pane composes, so "View Plans"
                                    // pushes onto the navigator currently shown, as the Lists pane's gate does.
                                    automationPlan.openPlans = { PlanAccess(household, navigator).openPlans(it) }
                                    AutomationPane(settingsStore, automationPlan, navigator)
                                }
                                SettingsCategory.Naming -> FileNamingPane(settingsStore, navigator)
                                SettingsCategory.Folders -> FoldersPane(settingsStore, navigator)
                                SettingsCategory.Statistics -> StatisticsDashboardView(HubGraph.statistics)
                                SettingsCategory.Troubleshooting -> TroubleshootingPane(
                                    settingsStore,
                                    seams,
                                    navigator,
                                    { ProxyHealthProbe()() },
                                    feedback,
                                    {
                                        shell.closeSettings()
                                        appScope.launch { OnboardingReset(shell)() }
                                    },
                                    {
                                        shell.closeSettings()
                                        tour.start()
                                    },
                                ) { shell.sheet = ShellSheet.Logs }
                                SettingsCategory.Integrations -> {
                                    val standing by household.standing.collectAsState()
                                    IntegrationsPane(
                                        DesktopGraph.arrUi,
                                        navigator,
                                        {
                                            MediaServerCards(
                                                DesktopGraph.media,
                                                navigator,
                                                standing?.isHouseholdOwner ?: true,
                                            )
                                        },
                                        { ListCards(DesktopGraph.media, navigator) },
                                        ComposableSingletonsMain.lambda1775140683,
                                    )
                                }
                                SettingsCategory.Lists -> {
                                    // Reassigned each time the Lists pane composes, so opening a
                                    // title pushes onto the navigator currently shown.
                                    ListsSeams.openTitle = { navigator.push(discoverDetailPage(it, navigator)) }
                                    ListsSettingsPane(DesktopGraph.lists, navigator)
                                }
                                SettingsCategory.Discover -> DiscoverView(navigator)
                                SettingsCategory.Requests ->
                                    WatchlistSettingsView(navigator) { shell.openSettings(SettingsCategory.Discover) }
                            }
                        }
                    },
                    { onFinish ->
                        val standing by household.standing.collectAsState()
                        val deps = remember {
                            OnboardingDeps(DesktopGraph.arrUi, DesktopGraph.media, settingsStore, account) {
                                // Read on each call, so the answer follows later standing updates
                                // even though deps is remembered once.
                                standing?.isHouseholdOwner ?: true
                            }
                        }
                        // Without a preview page, onboarding starts at page 0.
                        OnboardingView(deps, onFinish, shell.onboardingPreviewPage ?: 0)
                    },
                    {
                        val draft = shell.feedbackDraft
                        // A new draft gets a fresh page and scroll position.
                        key(draft) {
                            Box(Modifier.verticalScroll(rememberScrollState())) {
                                FeedbackPage(feedback, draft)
                            }
                        }
                    },
                    ComposableSingletonsMain.lambda1518187654,
                    { close ->
                        LibrarySyncReviewSheet(
                            PipelineUi.statusPollingService,
                            shell.librarySync.protectedItemCount,
                            close,
                        )
                    },
                    { close -> LeaveHouseholdSheet(household, close) },
                    { close ->
                        updater?.let { UpdateReminderSheet(it, this@application::exitApplication, close) }
                    },
                    { close ->
                        UpdateResultSheet(
                            { updater?.let { u -> appScope.launch { UpdateCheck(u)() } } },
                            {
                                // The stored result is cleared before closing so the result sheet
                                // isn't shown again.
                                Updates.result = null
                                close()
                            },
                        )
                    },
                )
            }

            val storeRevision by settingsStore.revision.collectAsState()
            // An ORGO_THEME environment variable overrides the stored theme and is re-read when
            // the settings revision changes.
            val theme = remember(storeRevision) { themeKind() ?: settingsStore.appTheme.kind() }
            MacTheme(theme) {
                CompositionLocalProvider(LocalReduceMotion provides reduceMotion.value) {
                    Box(Modifier.fillMaxSize()) {
                        CompositionLocalProvider(LocalSettingsTour provides tour) {
                            ContentRoot(shell, slots)
                        }
                        SettingsTourOverlay(tour)
                        TitleStrip(
                            {
                                // In menu-bar mode there is no taskbar entry to restore from, so
                                // minimizing hides the window and the tray brings it back.
                                if (trayOnly) {
                                    windowVisible.value = false
                                } else {
                                    windowState.isMinimized = true
                                }
                            },
                            closeWindow,
                            shell.hasCompletedOnboarding,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Matches an enum name without regard to case. An unset or unknown value gives null, and the
 * stored theme then applies.
 */
private fun themeKind(): MacThemeKind? =
    MacThemeKind.entries.firstOrNull { it.name.equals(System.getenv("ORGO_THEME"), true) }

/**
 * A resource path starting with "/" resolves from the classpath root. A missing resource throws
 * IllegalArgumentException, so a missing icon fails at startup.
 */
private fun resource(path: String): ByteArray =
    requireNotNull(object {}.javaClass.getResourceAsStream(path)) { "Missing resource $path" }.use { it.readBytes() }
