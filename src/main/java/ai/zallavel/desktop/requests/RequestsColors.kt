package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.WatchlistStatusColorRole
import ai.zallavel.core.pipeline.colorRole
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import androidx.compose.ui.graphics.Color

/**
 * Color tokens for the requests screen, resolved per theme palette where they differ.
 */
internal object RequestsColors {
    // ── Status pills ──
    private val statusQueuedLight = Color(0xFF285A96)
    private val statusQueuedDark = Color(0xFF6EA0DC)
    private val statusProcessingLight = Color(0xFF96641E)
    private val statusProcessingDark = Color(0xFFC88C46)
    private val statusOrganizedLight = Color(0xFF14825A)
    private val statusOrganizedDark = Color(0xFF3CB48C)
    private val fixedStatusQueued = Color(0xFF5A8CC8)
    val gray = Color(0xFF8E8E93)
    val searchingTeal = Color(0xFF008C9E)

    /**
     * Alpha 0x4D is 77/255, about 30% black.
     */
    val shadowHover = Color(0x4D000000)

    /**
     * Only isLight is checked, so Purple and Dark share the dark variant.
     */
    fun statusQueued(p: MacPalette): Color = if (p.isLight) statusQueuedLight else statusQueuedDark

    fun statusProcessing(p: MacPalette): Color =
        if (p.isLight) statusProcessingLight else statusProcessingDark

    fun statusOrganized(p: MacPalette): Color =
        if (p.isLight) statusOrganizedLight else statusOrganizedDark

    /**
     * Gray and searching stay fixed in every theme. The other roles follow the palette.
     */
    fun status(role: WatchlistStatusColorRole, p: MacPalette): Color =
        when (role) {
            WatchlistStatusColorRole.statusQueued -> statusQueued(p)
            WatchlistStatusColorRole.statusProcessing -> statusProcessing(p)
            WatchlistStatusColorRole.statusOrganized -> statusOrganized(p)
            WatchlistStatusColorRole.gray -> gray
            WatchlistStatusColorRole.searching -> searchingTeal
        }

    fun status(status: WatchlistStatus, p: MacPalette): Color = status(status.colorRole, p)

    // ── Filter-chip pills ──
    // `downloading` reuses the dark-theme processing hex.
    val filterAll = Color(0xFF5A8CB4)
    private val infoDark = Color(0xFF2C2C2E)
    private val infoPurple = Color(0xFF2A2640)

    /**
     * Only unavailable follows the palette. Every other chip keeps one fixed color in all themes,
     * so the filter chips can differ from the status pills for the same state.
     */
    fun filterStatus(filter: WatchlistFilterStatus, p: MacPalette): Color =
        when (filter) {
            WatchlistFilterStatus.all -> filterAll
            WatchlistFilterStatus.queued -> fixedStatusQueued
            WatchlistFilterStatus.downloading -> statusProcessingDark
            WatchlistFilterStatus.ready -> statusOrganizedDark
            WatchlistFilterStatus.unavailable -> status(WatchlistStatus.unavailable, p)
        }

    // ── Retry Pending ──
    val retryPendingFill = Color(0xFF595961)

    /** Retry Pending label color per theme. */
    fun retryPendingText(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> MacColors.lightOrange
        MacThemeKind.Purple -> onPurpleYellow
        MacThemeKind.Dark -> retryPending
    }

    /**
     * It is declared after retryPendingText but is only read when that function runs, after the
     * object has initialized.
     */
    private val onPurpleYellow = Color(0xFFFFEE99)
    val retryPending = Color(0xFFFFBF59)

    // ── Destructive actions and links ──
    private val destructiveDark = Color(0xFFB34455)
    private val destructivePurple = Color(0xFFB33B3B)
    private val destructiveLight = Color(0xFFC62828)

    fun destructiveButtonBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> destructiveLight
        MacThemeKind.Purple -> destructivePurple
        MacThemeKind.Dark -> destructiveDark
    }

    /** White in every theme. */
    val destructiveButtonText: Color get() = MacColors.white

    private val linkDark = Color(0xFF03DAC6)
    private val linkPurple = Color(0xFFE0FAFF)
    private val linkLight = Color(0xFF0066CC)

    fun link(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> linkLight
        MacThemeKind.Purple -> linkPurple
        MacThemeKind.Dark -> linkDark
    }

    // ── Poster cards ──
    fun posterCardBackground(p: MacPalette): Color =
        if (p.isLight) MacColors.white else p.onDark(0.05f)

    fun posterCardInfoBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> MacColors.white
        MacThemeKind.Purple -> infoPurple
        MacThemeKind.Dark -> infoDark
    }

    fun posterCardInfoInk(p: MacPalette): Color = if (p.isLight) p.primaryText else p.onFill

    fun memberText(p: MacPalette): Color = p.tertiaryText

    /** Black at the given opacity. */
    fun scrim(opacity: Float): Color = MacColors.black.copy(alpha = opacity)
}
