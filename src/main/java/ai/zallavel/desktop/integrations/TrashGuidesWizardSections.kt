package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import javax.swing.JFileChooser
import kotlin.Pair
import kotlin.math.max
import kotlin.math.min

private const val HALF_TURN = 180f

@Composable
fun TrashWizardEmbeddedContent(
    state: TrashWizardState,
    progress: String?,
    change: (() -> Unit) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
    ) {
        RootFolderSectionIfNeeded(state)
        SettingsRows(state, change)
        // The progress row appears only while a progress message is present.
        progress?.let { ProgressRow(it) }
        // The result view is omitted until a result exists.
        state.result?.let { ResultView(state, it) }
    }
}

private val MacPalette.link: Color
    get() = when (kind) {
        MacThemeKind.Purple -> WizardTokens.linkPurple
        MacThemeKind.Dark -> WizardTokens.linkDark
        MacThemeKind.Light -> WizardTokens.linkLight
    }

/**
 * Purple gets a dedicated warning colour; the other themes reuse the palette's iconWarning.
 */
private val MacPalette.warningText: Color
    get() = if (kind == MacThemeKind.Purple) WizardTokens.warningOnPurple else iconWarning

private val MacPalette.quickSetupIconTint: Color
    get() = when (kind) {
        MacThemeKind.Purple -> WizardTokens.quickSetupPurple
        MacThemeKind.Dark -> WizardTokens.quickSetupDark
        MacThemeKind.Light -> WizardTokens.quickSetupLight
    }

/**
 * Black track at 8% alpha on light themes and 55% otherwise, so it stays visible on either
 * background.
 */
private val MacPalette.pickerTrack: Color
    get() = MacColors.black.copy(alpha = if (isLight) 0.08f else 0.55f)

private val calloutSemibold: TextStyle get() = MacType.callout.copy(fontWeight = FontWeight.SemiBold)

internal data class WizardRootFolderChoice(val path: String, val source: String)

@Composable
internal fun TrashWizardStandaloneContent(
    state: TrashWizardState,
    progress: String?,
    hasConnection: Boolean,
    change: (() -> Unit) -> Unit,
    onCancel: () -> Unit,
    onConfirmOverride: () -> Unit,
) {
    val colors = Mac.colors

    Box(
        modifier = Modifier
            .width(MacTokens.Modal.mediumWidth)
            .heightIn(min = MacTokens.Modal.mediumHeight)
            .macBackground(colors)
    ) {
        // The column scrolls beneath the floating button row, so its extra bottom padding of
        // floatingButtonClearance keeps the last section from ending up hidden behind the buttons.
        Column(
            modifier = Modifier
                .matchParentSize()
                .verticalScroll(rememberScrollState())
                .padding(MacTokens.Modal.padding)
                .padding(bottom = WizardTokens.floatingButtonClearance),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderSection()
            HorizontalDivider(thickness = MacTokens.Border.thin, color = colors.wash(.20f))

            QualityProfileNotice(state.serverType)
            RootFolderSectionIfNeeded(state)
            ConfigurationInfoSection(state.serverType)
            SettingsRows(state, change)
            InfoBox(state.serverType)
            AttributionSection(state.serverType)

            progress?.let { ProgressRow(it) }
            state.result?.let { ResultView(state, it) }

            if (state.isConfirmingOverride) {
                // Cancelling here only clears the confirmation flag, which enables Apply again.
                // Nothing else in the state changes.
                OverrideConfirmation(
                    serverType = state.serverType,
                    onCancel = { state.isConfirmingOverride = false },
                    onConfirm = onConfirmOverride,
                )
            }
        }

        // This row is declared after the column, so it draws on top of the scrolled content at the
        // bottom-end corner.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = MacTokens.Modal.padding, bottom = MacTokens.Modal.padding),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons share one shadow so they match while floating over the content.
            val floatingShadow = Modifier.macShadow(
                color = MacColors.black.copy(alpha = .30f),
                radius = WizardTokens.floatingShadowRadius,
                y = MacTokens.Shadow.y,
            )
            SolidButton("Cancel", onCancel, floatingShadow)
            // Apply never runs the change itself. It only raises the override confirmation, and
            // onConfirmOverride does the real work. The button stays disabled while that
            // confirmation is open, so it cannot be raised twice.
            IntegrationPrimaryButton(
                title = state.applyTitle,
                onClick = { state.isConfirmingOverride = true },
                modifier = floatingShadow,
                enabled = !state.isApplyDisabled(hasConnection) && !state.isConfirmingOverride,
            )
        }
    }
}

// ── Header ────────────────────────────────────────────────────────────────

@Composable
private fun HeaderSection() {
    val colors = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MacGlyph(
                glyph = IntegrationGlyphs.wandAndStars,
                size = MacTokens.IconSize.lg,
                tint = colors.quickSetupIconTint
            )
            // Heading semantics lets screen readers navigate to this title as a heading.
            Text(
                text = "Quick Setup",
                style = MacType.pageTitle,
                color = colors.primaryText,
                modifier = Modifier.semantics { heading() }
            )
        }
        Text(
            text = "Apply community-recommended settings from TRaSH Guides",
            style = MacType.body,
            color = colors.secondaryText
        )
    }
}

// ── Shared box building blocks ────────────────────────────────────────────

// Full-width rounded box filled and outlined with translucent shades of [hue].
private fun Modifier.tintedBox(
    hue: Color,
    edge: Dp
): Modifier {
    // The same shape feeds both the clip and the border, so the outline follows the rounded
    // corners that the fill is clipped to.
    val box = RoundedCornerShape(MacTokens.Corner.base)
    // Order matters: clipping before the background keeps the fill inside the corners, and padding
    // comes last so content sits inside the border. The border's 0.30 alpha is twice the fill's
    // 0.15, so the edge reads stronger than the tint.
    return this
        .fillMaxWidth()
        .clip(box)
        .background(hue.copy(alpha = 0.15f))
        .border(edge, hue.copy(alpha = 0.30f), box)
        .padding(MacTokens.Spacing.md)
}

/**
 * Composable because it reads Mac.colors, unlike tintedBox, which takes its colour as a parameter.
 */
@Composable
private fun Modifier.elevatedBox(): Modifier {
    val colors = Mac.colors
    val box = RoundedCornerShape(MacTokens.Corner.base)
    return this
        .fillMaxWidth()
        .clip(box)
        .background(colors.cardBackgroundElevated)
        .border(MacTokens.Border.base, colors.cardBorder, box)
        .padding(MacTokens.Spacing.md)
}

// Link-coloured caption that opens the URL when clicked, with a book glyph before it
// or an arrow glyph after it.
@Composable
private fun ExternalLink(
    title: String,
    url: String,
    leadingBook: Boolean = false,
) {
    val colors = Mac.colors
    // Read here during composition because the click lambda is not composable and cannot read
    // LocalUriHandler itself.
    val uriHandler = LocalUriHandler.current
    // The whole row takes the click, so the glyph and caption form one target, and Role.Button
    // gives accessibility services a button to announce.
    Row(
        modifier = Modifier.clickable(role = Role.Button) { uriHandler.openUri(url) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exactly one glyph is ever shown: the book before the caption, or the arrow after it.
        if (leadingBook) {
            MacGlyph(
                glyph = IntegrationGlyphs.bookFill,
                size = MacTokens.IconSize.xsPlus,
                tint = colors.link,
            )
        }
        Text(title, color = colors.link, style = MacType.caption)
        if (!leadingBook) {
            MacGlyph(
                glyph = MacGlyphs.arrowUpRight,
                size = MacTokens.IconSize.xsPlus,
                tint = colors.link,
            )
        }
    }

}

@Composable
private fun QualityProfileNotice(serverType: ArrServerType) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.tintedBox(colors.iconWarning, MacTokens.Border.base),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = MacGlyphs.exclamationTriangleFill,
            size = MacTokens.IconSize.body(),
            tint = colors.iconWarning,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Quality Profile Setup Required",
                style = calloutSemibold,
                color = colors.warningText,
            )
            // This wizard only selects existing profiles, so they must exist on the named server
            // beforehand.
            Text(
                text = "For best results, set up TRaSH Guides quality " +
                    "profiles in ${serverType.displayName} first. This wizard will " +
                    "select from your existing profiles.",
                style = MacType.caption,
                color = colors.tertiaryText,
            )
            // The link target depends on the server type.
            ExternalLink(
                title = "View TRaSH Guides Setup",
                url = serverType.trashGuidesSetupURL,
            )
        }
    }
}

/**
 * The receiver is unused. This only names the icon size used for body text, so calls read
 * MacTokens.IconSize.body() and resolve to smPlus.
 */
private fun MacTokens.IconSize.body() = MacTokens.IconSize.smPlus

@Composable
private fun RootFolderSectionIfNeeded(state: TrashWizardState) {
    // Enter and exit share one 400 ms timing. Both anchor at the top, so the section grows and
    // collapses from its top edge. Once needsRootFolder turns false, the content is removed only
    // after the exit animation ends.
    AnimatedVisibility(
        visible = state.needsRootFolder,
        enter = fadeIn(animationSpec = tween(400))
            + expandVertically(animationSpec = tween(400), expandFrom = Alignment.Top),
        exit = fadeOut(animationSpec = tween(400))
            + shrinkVertically(animationSpec = tween(400), shrinkTowards = Alignment.Top),
    ) {
        RootFolderSection(state)
    }
}

// Root folder setup section of the wizard: shows the guidance, the current root folder path
// and the control to choose one.
@Composable
private fun RootFolderSection(state: TrashWizardState) {
    val colors = Mac.colors
    val serverName = state.serverType.displayName

    Column(
        modifier = Modifier.tintedBox(hue = colors.iconSuccess, edge = MacTokens.Border.thick),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                glyph = IntegrationGlyphs.folderBadgePlus,
                size = MacTokens.IconSize.body(),
                tint = colors.iconSuccess,
            )
            Text(
                text = "Root Folder Setup Required",
                color = colors.primaryText,
                style = MacType.bodySemibold,
            )
        }
        Text(
            text = "No root folder found in $serverName. Select a folder where your media files will be stored.",
            color = colors.tertiaryText,
            style = MacType.callout,
        )

        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text("Root Folder Path", color = colors.primaryText, style = MacType.body)
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty path shows a placeholder in the secondary colour. weight(1f) gives the
                // text the leftover width and ellipsizes it on one line, so long paths never push
                // the button out of the row.
                Text(
                    text = state.rootFolderPath.ifEmpty { "No folder selected" },
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(MacTokens.Corner.sm))
                        .background(colors.cardBackgroundElevated)
                        .padding(MacTokens.Spacing.sm),
                    color = if (state.rootFolderPath.isEmpty()) colors.secondaryText
                    else colors.primaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MacType.body,
                )
                // The lambda is remembered per state object, so recompositions with the same state
                // pass the same onClick instance. A null result from chooseFolder leaves the
                // current path unchanged.
                val choose = remember(state) {
                    {
                        chooseFolder()?.let { state.rootFolderPath = it }
                        // The assignment inside let makes the chain's result Unit?, so this
                        // explicit Unit keeps the lambda typed as () -> Unit.
                        Unit
                    }
                }
                // The button is disabled while the root folder is being created or changes are
                // being applied, so the path cannot change during either operation.
                IntegrationPrimaryButton(
                    title = "Choose Folder",
                    onClick = choose,
                    size = SolidButtonSize.Compact,
                    enabled = !state.isCreatingRootFolder && !state.isApplying,
                    leading = MacGlyphs.folder,
                )
            }
            // Only RADARR gets movie example paths; every other server type gets the tv examples.
            Text(
                text = "This folder will be created on your $serverName server. Example: " +
                    if (state.serverType == ArrServerType.RADARR) "/movies or /data/movies"
                    else "/tv or /data/tv",
                color = colors.tertiaryText,
                style = MacType.caption,
            )
        }
    }
}

private fun chooseFolder(): String? {
    val fileChooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isMultiSelectionEnabled = false
    }

    // Null parent means the dialog has no owner window, and the call blocks until the user closes
    // it.
    val result = fileChooser.showOpenDialog(null)
    // Cancel, closing the dialog or an error all give null, so callers must treat null as no
    // folder chosen.
    return if (result == JFileChooser.APPROVE_OPTION) {
        fileChooser.selectedFile?.path
    } else null
}

@Composable
private fun ConfigurationInfoSection(
    serverType: ArrServerType,
) {
    Column(
        modifier = Modifier.elevatedBox(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)
    ) {
        Text(
            text = "Configuration:",
            color = Mac.colors.primaryText,
            style = MacType.bodySemibold
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)
        ) {
            BulletPoint("Select best quality profile from your existing profiles")
            BulletPoint("Default root folder for organized content")
            // The language line appears only for Sonarr servers.
            if (serverType == ArrServerType.SONARR) {
                BulletPoint("Language preferences (if available)")
            }
        }
    }
}

// Lays out the trash guide settings rows for the selected server type.
@Composable
private fun SettingsRows(state: TrashWizardState, change: (() -> Unit) -> Unit) {
    val name = state.serverType.displayName
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), horizontalAlignment = Alignment.Start) {
        TrashControlRow("Preferred quality", state.qualityTier.description) {
            TrashOptionPicker(state.qualityTier, TrashQualityTier.entries.map { it to it.raw }, {
                // Every edit is handed to change as a lambda rather than assigned directly, so the
                // caller decides when and how the mutation runs.
                change { state.qualityTier = it }
            })
        }
        // Sonarr gets two extra rows and Radarr one; any other server type shows only quality and
        // sync mode.
        if (state.serverType == ArrServerType.SONARR) {
            SettingsRowDivider()
            TrashControlRow("Anime audio", state.animePreference.description) {
                TrashOptionPicker(state.animePreference, TrashAnimeAudio.entries.map { it to it.displayName }, {
                    change { state.animePreference = it }
                })
            }
            SettingsRowDivider()
            TrashControlRow("Which episodes", state.monitorType.description) {
                TrashOptionPicker(state.monitorType, TrashMonitorType.entries.map { it to it.displayName }, {
                    change { state.monitorType = it }
                })
            }
        }
        if (state.serverType == ArrServerType.RADARR) {
            SettingsRowDivider()
            TrashControlRow("When to start looking", state.minimumAvailability.description) {
                TrashOptionPicker(state.minimumAvailability, TrashMinimumAvailability.entries.map { it to it.displayName }, {
                    change { state.minimumAvailability = it }
                })
            }
        }
        SettingsRowDivider()
        // The server's display name is passed in so the description can mention it.
        TrashControlRow("Sync mode", state.syncMode.description(name)) {
            TrashSyncModePicker(state.syncMode) { change { state.syncMode = it } }
        }
    }
}

// Tinted row with an info glyph and a short note about the suggested settings for the given server type.
@Composable
private fun InfoBox(serverType: ArrServerType) {
    Row(
        modifier = Modifier
            .tintedBox(
                hue = Mac.colors.accent,
                edge = MacTokens.Border.base,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row centers the glyph vertically, so it lines up with the middle of the two stacked
        // lines, not the first.
        MacGlyph(
            glyph = MacGlyphs.infoCircle,
            size = MacTokens.IconSize.body(),
            tint = Mac.colors.link,
        )
        // Extra-small spacing keeps the heading and caption together as one note.
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(
                text = "These are community-vetted settings",
                style = calloutSemibold,
                color = Mac.colors.primaryText,
            )
            // The server's display name is filled in here so the note names the app where settings
            // can be changed later. This is the only use of serverType.
            Text(
                text = "Used by thousands of users worldwide. You can always customize them later in ${serverType.displayName}.",
                style = MacType.caption,
                color = Mac.colors.tertiaryText,
            )
        }
    }
}

// Credits TRaSH Guides and links to the guide page for the given server type.
@Composable
private fun AttributionSection(serverType: ArrServerType) {
    val c = Mac.colors
    Column(
        modifier = Modifier.elevatedBox(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Text("About TRaSH Guides", style = calloutSemibold, color = c.secondaryText)
        Text(
            "TRaSH Guides provides community-maintained best practices for media server " +
                    "configuration. These settings help you get optimal quality and compatibility.",
            style = MacType.callout,
            color = c.tertiaryText,
        )
        // The link target comes from serverType, so each server type opens its own guide page.
        ExternalLink(
            title = "Learn more about TRaSH Guides",
            url = serverType.trashGuidesURL,
        )
    }
}

// ---------------------------------------------------------------------------
// Progress row
// ---------------------------------------------------------------------------

@Composable
private fun ProgressRow(progress: String) {
    val c = Mac.colors
    // Clip comes before background so the 10% accent tint follows the rounded corners. Padding is
    // applied last, so the tint also fills the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(c.accent.copy(alpha = 0.1f))
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Scaled to 80% of the xxl icon size so the spinner stays smaller than a full xxl icon
        // beside the callout text.
        OnboardingSpinner(size = MacTokens.IconSize.xxl * 0.8f)
        // An empty progress string leaves only the spinner visible.
        Text(progress, style = MacType.callout, color = c.secondaryText)
    }
}

// Draws a single bullet point row, with its text and an optional "(required)" marker.
@Composable
fun BulletPoint(text: String, isRequired: Boolean = false) {
    val colors = Mac.colors
    // Top alignment keeps the bullet level with the first line when the text wraps onto several
    // lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "\u2022",
            color = colors.primaryText,
            style = MacType.body,
        )
        Text(
            text = text,
            color = colors.secondaryText,
            style = MacType.callout,
        )
        // The marker sits after the text in the same row, styled with the error color and caption
        // type.
        if (isRequired) {
            Text(
                text = "(required)",
                color = colors.errorText,
                style = MacType.caption,
            )
        }
    }
}

// A row that lays out a title and description beside a control.
@Composable
private fun TrashControlRow(title: String, description: String, control: @Composable () -> Unit) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the control leaves over, so long
        // descriptions wrap instead of pushing the control out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text(
                text = title,
                color = colors.primaryText,
                style = MacType.calloutMedium,
            )
            Text(
                text = description,
                color = colors.secondaryText,
                style = MacType.caption,
            )
        }
        // Placed last, the control sits at the trailing edge at its own measured size, centred
        // against both text lines.
        control()
    }
}

// The picker's field: the selected option's label and a chevron, in a bordered well that lifts on hover.
@Composable
private fun TrashOptionField(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    val baseBg = colors.cardBackgroundElevated
    // At rest, the field uses 80% of the base alpha, so an opaque background drops to 0.8.
    // Hovering restores it.
    val surface = if (hovered) baseBg else baseBg.copy(alpha = baseBg.alpha * 0.8f)
    Row(
        modifier = modifier
            .heightIn(min = WizardTokens.fieldHeight)
            .clip(shape)
            .background(surface)
            .border(
                MacTokens.Border.base,
                colors.primaryText.copy(alpha = if (hovered) 0.55f else 0.3f),
                shape
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = colors.primaryText,
            maxLines = 1,
            style = MacType.body
        )
        MacGlyph(
            glyph = MacGlyphs.chevronDown,
            size = MacTokens.IconSize.xs,
            tint = colors.primaryText,
        )
    }
}

/**
 * This `when` is an expression, so a new MacThemeKind will not compile until it gets a tint here.
 */
private fun panelTint(colors: MacPalette): Color = when (colors.kind) {
    MacThemeKind.Light -> MacColors.white.copy(alpha = 0.30f)
    MacThemeKind.Dark -> MacColors.black.copy(alpha = 0.25f)
    MacThemeKind.Purple -> colors.brandPurple.copy(alpha = 0.35f)
}

/** A selectable option row (Mac accentFill when selected). */
@Composable
private fun TrashOptionRow(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Hover and click share this source so hover state feeds the background, and indication = null
    // leaves that background as the only press or hover feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Selection outranks hover, so a hovered selected row keeps its selected fill.
    val bg = when {
        isSelected && colors.isLight -> colors.accentFill
        isSelected -> colors.primaryText.copy(alpha = 0.6f)
        hovered -> colors.primaryText.copy(alpha = 0.1f)
        else -> Color.Transparent
    }
    val fg = when {
        isSelected && colors.isLight -> colors.onFill
        // Outside the light theme the selected fill is 60% primaryText, so text takes the sheet
        // background colour to stay readable against it.
        isSelected -> WizardTokens.detailSheetBackground
        else -> colors.primaryText
    }
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(bg)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // Selection shows only as colour, so it is also exposed to accessibility services
                // here.
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Labels stay on one line; longer ones are cut off rather than wrapped.
        androidx.compose.material3.Text(
            text = label,
            color = fg,
            style = MacType.body,
            maxLines = 1,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(MacTokens.Spacing.base))
    }
}

// Two-option segmented picker; a pill slides under the selected sync mode.
@Composable
internal fun TrashSyncModePicker(mode: SyncMode, onSelect: (SyncMode) -> Unit) {
    val colors = Mac.colors
    // The pill is half the track wide, so an offset of half the track puts it over the second
    // segment. For example, a 200dp track means a 100dp pill at 0dp for One-way or 100dp for
    // Two-way.
    val indicatorOffset = animateDpAsState(
        targetValue = if (mode == SyncMode.TWO_WAY) WizardTokens.pickerSmall / 2 else 0.dp,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f),
    )
    // Setting min and max to the same value pins the track to the stepper button height.
    Box(
        modifier = Modifier
            .width(WizardTokens.pickerSmall)
            .heightIn(min = MacTokens.Stepper.regularButtonHeight, max = MacTokens.Stepper.regularButtonHeight)
            .clip(CircleShape)
            .background(colors.pickerTrack)
            .semantics { pickerSemantics(mode) },
    ) {
        // The pill is drawn before the Row so the labels paint over it.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset.value)
                .width(WizardTokens.pickerSmall / 2)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(colors.accentFill),
        )
        Row(modifier = Modifier.fillMaxSize()) {
            // The order must match the offset: ONE_WAY sits at 0, TWO_WAY at half. The half-width
            // pill and equal weights assume exactly two options.
            listOf(SyncMode.ONE_WAY to "One-way", SyncMode.TWO_WAY to "Two-way").forEach { (option, label) ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(interactionSource = null, indication = null, role = Role.Button) { onSelect(option) }
                        .semantics { optionSemantics(mode, option) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label sits on the accent pill, so it uses onFill.
                    Text(
                        text = label,
                        color = if (mode == option) colors.onFill else colors.ink(.60f),
                        style = MacType.body,
                    )
                }
            }
        }
    }
}

private fun SemanticsPropertyReceiver.pickerSemantics(mode: SyncMode) {
    role = Role.RadioButton
    // Any mode other than TWO_WAY is announced as One-way.
    stateDescription = if (mode == SyncMode.TWO_WAY) "Two-way" else "One-way"
    contentDescription = "Sync mode"
}

private fun SemanticsPropertyReceiver.optionSemantics(mode: SyncMode, option: SyncMode) {
    role = Role.RadioButton
    selected = mode == option
    // Any option other than ONE_WAY is announced as Two-way.
    contentDescription = when (option) {
        SyncMode.ONE_WAY -> "One-way"
        else -> "Two-way"
    }
}

// Generic dropdown — a field that opens a popup menu of options, anchored below the field.
@Composable
private fun <T> TrashOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    val theme = Mac.colors
    var isOpen by remember { mutableStateOf(false) }
    // This is written by onSizeChanged and read as the popup's vertical offset.
    var fieldHeight by remember { mutableIntStateOf(0) }
    Box {
        // A selection that is not among the options shows an empty label.
        TrashOptionField(
            label = options.firstOrNull { it.first == selection }?.second ?: "",
            onClick = { isOpen = true },
            modifier =
                Modifier.onSizeChanged { size ->
                    fieldHeight = size.height
                },
        )
        if (isOpen) {
            // The popup is offset by the measured field height so the menu opens directly below
            // the field. Before the first measurement the offset is 0, so the menu would cover the
            // field.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, fieldHeight),
                onDismissRequest = { isOpen = false },
                properties = PopupProperties(focusable = true),
            ) {
                val panelShape = RoundedCornerShape(MacTokens.Corner.smPlus)
                // Modifier order matters here. The shadow comes before clip so it is not cut off.
                // Clip comes before the backgrounds so both layers, with the tint drawn over
                // menuSurface, keep the rounded corners. The height cap before verticalScroll
                // makes long option lists scroll inside the panel.
                Column(
                    modifier =
                        Modifier
                            .widthIn(min = WizardTokens.dropdownMinWidth)
                            .heightIn(max = WizardTokens.dropdownMaxHeight)
                            .macShadow(
                                theme.shadow,
                                MacTokens.Shadow.radius,
                                MacTokens.Shadow.y,
                                panelShape,
                            ).clip(panelShape)
                            .background(theme.menuSurface)
                            .background(panelTint(theme))
                            .border(MacTokens.Border.thin, theme.wash(0.20f), panelShape)
                            .verticalScroll(rememberScrollState())
                            .padding(MacTokens.Spacing.xsPlus),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    options.forEach { (value, label) ->
                        val isSelected = value == selection
                        // Every row closes the menu after reporting, even for the current value.
                        // Filtering out repeat choices is left to the caller.
                        TrashOptionRow(
                            label = label,
                            isSelected = isSelected,
                            onClick = {
                                onSelect(value)
                                isOpen = false
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TrashInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Mac.colors
    BoxWithConstraints {
        // Spacing tokens are converted to whole pixels here because the measure policy works in
        // Int pixels.
        val gap = LocalDensity.current.run { MacTokens.Spacing.lg.roundToPx() }
        val minMessage = LocalDensity.current.run { WizardTokens.confirmationMessageMin.roundToPx() }
        val stackGap = LocalDensity.current.run { MacTokens.Spacing.md.roundToPx() }
        // Keyed on the pixel values, so a density change builds a new policy.
        val measurePolicy =
            remember(gap, minMessage, stackGap) {
                TrashInlineConfirmationMeasurePolicy(
                    gapPx = gap,
                    messageMinWidthPx = minMessage,
                    stackedGapPx = stackGap,
                )
            }
        Layout(
            measurePolicy = measurePolicy,
            content = {
                Text(
                    message,
                    style = MacType.body,
                    color = colors.primaryText,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    SolidButton(
                        label = "Cancel",
                        onClick = onCancel,
                        size = SolidButtonSize.Compact,
                    )
                    SolidButton(
                        label = confirmTitle,
                        onClick = onConfirm,
                        kind = SolidButtonKind.Destructive,
                        size = SolidButtonSize.Compact,
                    )
                }
            },
        )
    }
}

// Puts the message beside the buttons when both fit, otherwise stacks the buttons below it.
private class TrashInlineConfirmationMeasurePolicy(
    private val gapPx: Int,
    private val messageMinWidthPx: Int,
    private val stackedGapPx: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The button row is measured first, with minWidth cleared so a parent minimum cannot
        // stretch it; its natural width decides whether the message fits beside it.
        val row = measurables[1].measure(constraints.copy(minWidth = 0))
        val available = constraints.maxWidth
        val width =
            if (available == Constraints.Infinity ||
                row.width + gapPx + messageMinWidthPx <= available
            ) {
                // With a bound, the message takes the leftover width (600 − 200 − 16 = 384 above).
                // Unbounded, it gets the larger of the row width and the minimum.
                val messageWidth =
                    if (available == Constraints.Infinity) {
                        row.width.coerceAtLeast(messageMinWidthPx)
                    } else {
                        (available - row.width - gapPx).coerceAtLeast(0)
                    }
                val message =
                    measurables[0].measure(
                        constraints.copy(minWidth = 0, maxWidth = messageWidth),
                    )
                val height = max(message.height, row.height)
                // Centers the shorter child vertically. Example: message 40 px and row 28 px tall
                // puts the row at y = 6.
                val messageY = (height - message.height) / 2
                val rowY = (height - row.height) / 2
                val measuredWidth =
                    if (available == Constraints.Infinity) {
                        message.width + gapPx + row.width
                    } else {
                        available
                    }
                // This branch returns from measure itself, so `width` below is only ever set by
                // the stacked branch.
                return layout(measuredWidth, height) {
                    message.placeRelative(0, messageY)
                    // The buttons are pinned to the right edge whatever width the message actually
                    // used.
                    row.placeRelative(measuredWidth - row.width, rowY)
                }
            } else {
                // Stacked width follows the buttons, capped at the available width, not the full
                // available width.
                val measuredWidth =
                    if (available == Constraints.Infinity) {
                        row.width
                    } else {
                        min(available, row.width)
                    }
                measuredWidth
            }
        val message = measurables[0].measure(constraints.copy(minWidth = 0))
        // A message wider than the buttons widens the layout so it stays inside the bounds.
        val layoutWidth = max(width, message.width)
        val messageX = if (available == Constraints.Infinity) 0 else (layoutWidth - message.width) / 2
        // Stacked height is the message, the stacked gap and the button row, top to bottom.
        return layout(layoutWidth, message.height + stackedGapPx + row.height) {
            message.placeRelative(messageX, 0)
            row.placeRelative(layoutWidth - row.width, message.height + stackedGapPx)
        }
    }
}

/**
 * Shows the result message. The setup link appears only when an error's text contains the exact
 * phrase checked below, so a reworded message no longer shows the link.
 */
@Composable
private fun ResultView(state: TrashWizardState, result: String) {
  val colors = Mac.colors
  // This one tint colours both the text and, at 10% alpha, the panel behind it, so error and
  // success results differ in both places.
  val tint = if (state.hasError) colors.iconError else colors.iconSuccess
  Column(
      modifier =
          Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(MacTokens.Corner.base))
              .background(tint.copy(alpha = 0.10f))
              .padding(MacTokens.Spacing.md),
      verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
      horizontalAlignment = Alignment.Start) {
        Text(text = result, color = tint, style = MacType.callout)
        // A missing root folder gets a link to the setup guide for the server.
        if (state.hasError && result.contains("No root folders found")) {
          Box(modifier = Modifier.padding(top = MacTokens.Spacing.xs)) {
            ExternalLink(
                title = "Learn how to create a root folder in ${state.serverType.displayName}",
                url = state.serverType.trashGuidesSetupURL,
                leadingBook = true)
          }
        }
      }
}

/**
 * The message names the server's display name, so the user sees which server gets overwritten.
 */
@Composable
private fun OverrideConfirmation(serverType: ArrServerType, onCancel: () -> Unit, onConfirm: () -> Unit) {
  TrashInlineConfirmation(
      message =
          "Override existing settings? Every quality profile, custom format and release profile " +
              "on your ${serverType.displayName} server is replaced with the TRaSH Guides " +
              "settings, and this cannot be undone.",
      confirmTitle = "Override All",
      onCancel = onCancel,
      onConfirm = onConfirm)
}
