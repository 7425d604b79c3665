package ai.zallavel.desktop.shell

import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.delay

/**
 * Installs the system tray icon for the lifetime of the composition and shows
 * a themed menu window at the point chosen by a tray click.
 */
@Composable
fun ApplicationScope.ShellTray(
    shell: ShellModel,
    icon: Image,
    tooltip: String,
    theme: () -> MacThemeKind,
    onOpen: () -> Unit,
    onAction: () -> Unit,
    /**
     * Optional extra menu entry: its title and action, or null.
     */
    update: Pair<String, () -> Unit>? = null,
) {
    // A non-null initial anchor makes the menu show on first composition.
    val menuAnchor: MutableState<Point?> = remember { mutableStateOf(TrayMenuPreview.anchor()) }
    // Fresh each composition so the one-shot effect always runs the
    // current lambda without re-registering the listener per recomposition.
    val currentAction by rememberUpdatedState(onAction)
    // Keyed on Unit, so the tray icon is built and added once; later icon or tooltip values are
    // not applied to it.
    DisposableEffect(Unit) {
        val tray = TrayIcon(icon, tooltip)
        tray.isImageAutoSize = true
        // Goes through currentAction, so the listener registered once still calls the latest
        // onAction.
        tray.addActionListener { currentAction() }
        tray.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // Only a left-button release opens the menu, anchored at the click's screen
                // coordinates.
                if (e.button == MouseEvent.BUTTON1) menuAnchor.value = e.locationOnScreen
            }
        })
        // A failed add is swallowed, and the app carries on without a tray icon.
        runCatching { SystemTray.getSystemTray().add(tray) }
        // Notifications are shown as tray balloon messages, with no message-type icon.
        DesktopGraph.notifier.adopt { titleText, bodyText ->
            tray.displayMessage(titleText, bodyText, TrayIcon.MessageType.NONE)
        }
        onDispose { SystemTray.getSystemTray().remove(tray) }
    }
    val settings = DesktopGraph.settingsStore
    val revision by settings.revision.collectAsState()
    // Re-read whenever the store's revision changes, so the check marks follow changes made
    // elsewhere.
    val automatic = remember(revision) { settings.autoApplyRenames }
    val entries = listOf(
        TrayMenuEntry.Header("Processing Mode"),
        TrayMenuEntry.Item(
            title = "Manual",
            checked = !automatic,
            subtitle = "Ask before renaming",
            onClick = { settings.autoApplyRenames = false },
        ),
        TrayMenuEntry.Item(
            title = "Automatic",
            checked = automatic,
            subtitle = "Rename as files arrive",
            onClick = { settings.setAutomaticMode(true) },
        ),
        TrayMenuEntry.Separator,
        TrayMenuEntry.Item("Open ZallaVel", onClick = onOpen),
        TrayMenuEntry.Separator,
        TrayMenuEntry.Item("Settings") { onOpen(); shell.openSettings() },
        TrayMenuEntry.Item("About ZallaVel") { onOpen(); shell.openSettings(SettingsCategory.About) },
        *listOfNotNull(
            update?.let { (title, onClick) ->
                TrayMenuEntry.Item(title) { onOpen(); onClick() }
            }
        ).toTypedArray(),
        TrayMenuEntry.Separator,
        TrayMenuEntry.Item("Quit ZallaVel", onClick = ::exitApplication),
    )
    // The menu window exists only while an anchor is set; clearing it through onClose removes the
    // window.
    menuAnchor.value?.let { anchor ->
        TrayMenuWindow(anchor, entries, theme(), onClose = { menuAnchor.value = null })
    }
}

/** The tray menu's themed popup window. */
@Composable
private fun TrayMenuWindow(
    anchor: Point,
    entries: List<TrayMenuEntry>,
    kind: MacThemeKind,
    onClose: () -> Unit,
) {
    // The key handler, focus listener and row clicks all call the latest onClose without
    // rebuilding the window.
    val currentOnClose by rememberUpdatedState(onClose)
    val height = TrayMenu.height(entries)
    Window(
        visible = true,
        onPreviewKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                currentOnClose(); true
            } else {
                false
            }
        },
        create = {
            ComposeWindow().apply {
                type = java.awt.Window.Type.UTILITY
                isUndecorated = true
                isResizable = false
                isAlwaysOnTop = true
                title = ""
                // Bounds are set before the window is shown, using the usable area of the screen
                // under the anchor.
                bounds = TrayMenu.place(anchor, TrayMenu.width, height, screenAt(anchor))
            }
        },
        dispose = ComposeWindow::dispose,
    ) {
        // A freshly shown window may not get keyboard focus at once, so
        // focus is requested a few times with growing pauses.
        LaunchedEffect(Unit) {
            // Waits 40, 80, 120, 160 and 200 ms between tries, so at most about 600 ms in all, and
            // stops early once focused.
            repeat(5) { attempt ->
                window.requestFocus()
                if (window.isFocused) return@LaunchedEffect
                delay(40L * (attempt + 1))
            }
        }
        val win = window
        // Losing focus closes the menu, the standard menu dismissal.
        DisposableEffect(win) {
            val shut = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent) = Unit
                // Focus loss closes the menu, including clicks outside it and switching to another
                // window.
                override fun windowLostFocus(e: WindowEvent) = currentOnClose()
            }
            window.addWindowFocusListener(shut)
            onDispose { window.removeWindowFocusListener(shut) }
        }
        MacTheme(kind) {
            val colors = Mac.colors
            Column(
                Modifier.fillMaxSize()
                    .background(colors.menuSurface)
                    .border(MacTokens.Border.base, colors.cardBorder, RoundedCornerShape(MacTokens.Corner.base))
                    .padding(MacTokens.TrayMenu.inset)
            ) {
                entries.forEach { entry ->
                    when (entry) {
                        is TrayMenuEntry.Separator -> Box(
                            Modifier.padding(
                                horizontal = MacTokens.Spacing.sm,
                                vertical = MacTokens.TrayMenu.separatorGap,
                            ).fillMaxWidth().height(MacTokens.Border.base).background(colors.cardBorder)
                        )
                        is TrayMenuEntry.Header -> TrayMenuHeader(entry.title)
                        is TrayMenuEntry.Item -> TrayMenuRow(entry) {
                            // The menu is dismissed before the entry's action runs, so actions
                            // such as opening the main window or quitting start with the menu
                            // already gone.
                            currentOnClose()
                            entry.onClick()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TrayMenuRow(entry: TrayMenuEntry.Item, onClick: () -> Unit) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    // With indication set to null, this hover state is the row's only visual feedback.
    val hovered by interaction.collectIsHoveredAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .height(TrayMenu.rowHeight(entry))
            .clip(RoundedCornerShape(MacTokens.Corner.xs))
            .background(if (hovered) colors.lightOverlay else colors.menuSurface)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(MacTokens.TrayMenu.checkColumn), contentAlignment = Alignment.Center) {
            // A null checked means the entry is not a toggle; the empty column still keeps titles
            // aligned.
            if (entry.checked == true) {
                MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.sm, colors.primaryText)
            }
        }
        Column {
            Text(entry.title, color = colors.primaryText, maxLines = 1, style = MacType.body)
            entry.subtitle?.let {
                Text(it, color = colors.secondaryText, maxLines = 1, style = MacType.caption)
            }
        }
    }
}

@Composable
private fun TrayMenuHeader(title: String) {
    // Non-interactive label, aligned with the check column, in secondary text.
    Row(
        Modifier.fillMaxWidth().height(MacTokens.TrayMenu.rowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Matches the check column width, so header text lines up with item titles.
        Spacer(Modifier.width(MacTokens.TrayMenu.checkColumn))
        Text(title, color = Mac.colors.secondaryText, maxLines = 1, style = MacType.caption)
    }
}

/** Usable bounds (minus screen insets) of the screen containing a point, else of the default screen. */
private fun screenAt(point: Point): Rectangle {
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // Falls back to the default screen when the point lies on no screen.
    val device = environment.screenDevices
        .firstOrNull { it.defaultConfiguration.bounds.contains(point) }
        ?: environment.defaultScreenDevice
    val configuration = device.defaultConfiguration
    val bounds = configuration.bounds
    // Insets such as a taskbar are removed; a 1920×1080 screen at the origin with a 40 px bottom
    // inset gives Rectangle(0, 0, 1920, 1040).
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
    return Rectangle(
        bounds.x + insets.left,
        bounds.y + insets.top,
        bounds.width - insets.left - insets.right,
        bounds.height - insets.top - insets.bottom,
    )
}
