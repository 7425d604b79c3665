/*
 * Builds the shared Compose pieces of the arr settings pages: theme colours, a secure text field,
 * key help with a copy button, connection feedback rows, a folding card, and the toggle and picker
 * rows that each section is made of. Every section reads and writes one ArrPageState directly and
 * calls the caller's onEdit after each change, so the page decides when to persist.
 * ArrConnectionSection puts the field, help, feedback and Save button together. The short-lived
 * flags (copied, showSuccess) are cleared by LaunchedEffect timers keyed on the flag itself.
 */
package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.settings.OrgoSwitch
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.delay

// Shared parts of the Radarr / Sonarr settings pages and connect forms.

/** The theme's link colour on the arr pages. */
internal val arrLinkColor: Color
    /**
     * Each theme kind maps to its own token, and since this when is an expression without else,
     * adding a MacThemeKind value stops compilation until it is mapped here.
     */
    @Composable get() = when (Mac.colors.kind) {
        MacThemeKind.Purple -> ArrPageTokens.linkPurple
        MacThemeKind.Dark -> ArrPageTokens.linkDark
        MacThemeKind.Light -> ArrPageTokens.linkLight
    }

/** Confirmation text: a purple-specific green on the purple theme, else the palette's success colour. */
internal val arrSuccessText: Color
    /**
     * The getter is composable and re-reads the palette on every composition, so a theme switch
     * recolours the confirmation at once.
     */
    @Composable get() = if (Mac.colors.kind == MacThemeKind.Purple) ArrPageTokens.successOnPurple else Mac.colors.iconSuccess

/** Muted ink for secondary labels and washes. */
internal val arrSecondaryInk: Color
    @Composable get() = Mac.colors.ink(ArrPageTokens.muted)

/** Draws the label as if its bottom sat [MacTokens.Spacing.xs] higher, so the field below sits closer to it. */
internal fun Modifier.arrPullUp(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The content is measured with the incoming constraints unchanged, and only the reported
    // height shrinks.
    val pull = MacTokens.Spacing.xs.roundToPx()
    // The placeable is still drawn in full from the top, so its bottom overlaps the space below.
    // coerceAtLeast(0) keeps the height from going negative: a 10px label with a 12px pull reports
    // 0.
    layout(placeable.width, (placeable.height - pull).coerceAtLeast(0)) { placeable.place(0, 0) }
}

/** Single-line field in the shared well; [secure] shows bullets, [isError] marks the edge red. */
@Composable
internal fun ArrTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    secure: Boolean,
    isError: Boolean,
    accessibilityLabel: String,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // On the light theme the well is a translucent black wash over whatever lies behind it rather
    // than the palette's field background.
    val well = when (colors.kind) {
        MacThemeKind.Light -> MacColors.black.copy(alpha = ArrPageTokens.lightFieldWash)
        else -> colors.inputFieldBackground
    }
    // An error only recolours the border; the field keeps its value and stays editable.
    val edge = if (isError) colors.iconError else colors.mediumBorder
    // BasicTextField has no decoration of its own, so the well, border and placeholder come from
    // the modifiers and decorationBox below. clip comes before background so the wash follows the
    // rounded shape.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MacType.body.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(well)
            .border(MacTokens.Border.base, edge, shape)
            .semantics { contentDescription = accessibilityLabel },
        decorationBox = { inner ->
            Box(Modifier.padding(MacTokens.Spacing.sm)) {
                // The placeholder sits under the field in the same Box and shows only while the
                // value is empty, so it disappears on the first character. The password
                // transformation applies only to the value, so the placeholder stays readable.
                if (value.isEmpty()) Text(placeholder, color = colors.placeholder, style = MacType.body, maxLines = 1)
                // The inner field must be composed here once, or nothing is drawn and no input is
                // taken.
                inner()
            }
        },
    )
}

/** Where the API key is found: in the service's settings, or read out of its config file by a command to copy. */
@Composable
internal fun ArrKeyHelp(service: String) {
    val colors = Mac.colors
    val clipboard = LocalClipboardManager.current
    // Copy sets this to true, which relaunches the effect; after the delay it goes back to false.
    // A second Copy while it is still true leaves the key unchanged, so the timer does not
    // restart.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) {
            delay(ArrPageTokens.copiedResetMillis)
            copied = false
        }
    }
    // The same string is shown and copied, so what the user selects by hand matches the clipboard.
    val command = ArrFormText.terminalCommand(service)
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        Text(ArrFormText.keyWhere(service), color = colors.secondaryText, style = MacType.callout)
        Text(ArrFormText.terminalPrompt(service), color = colors.secondaryText, style = MacType.callout)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(colors.inputFieldBackground)
                .padding(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // weight(1f) gives the command all the width the button does not use, and
            // SelectionContainer lets the command be selected by hand as well.
            SelectionContainer(Modifier.weight(1f)) {
                Text(command, color = colors.primaryText, style = MacType.monoCaption)
            }
            // The button's title switches to "Copied" until the effect above resets the flag.
            IntegrationCompactButton(
                onClick = {
                    clipboard.setText(AnnotatedString(command))
                    copied = true
                },
                title = if (copied) "Copied" else "Copy",
            )
        }
    }
}

/** "Connected" confirmation under a form that just tested good. */
@Composable
internal fun ArrConnectedBadge() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.md, arrSuccessText)
        Text("Connected", color = arrSuccessText, style = MacType.calloutMedium)
    }
}

/** A failed connection test: its title and what to check. */
@Composable
internal fun ArrFailureRow(failure: ArrPageFailure) {
    OrgoInlineErrorRow(title = failure.title, message = failure.message)
}

/** Small explanatory text under a control. */
@Composable
internal fun ArrInfoLinkText(text: String) {
    Text(text, color = Mac.colors.secondaryText, style = MacType.footnote)
}

/** Clears the "Connected" confirmation a moment after it shows. */
@Composable
internal fun ArrSavedRowTimer(state: ArrPageState) {
    // Keyed on showSuccess, so the delay starts each time the flag turns true, and it is cancelled
    // if the flag changes first. Nothing is drawn here, but the page must compose it for the badge
    // to clear.
    LaunchedEffect(state.showSuccess) {
        if (state.showSuccess) {
            delay(ArrPageTokens.savedRowMillis)
            state.showSuccess = false
        }
    }
}

/** The server address and API key, with the stored key's state, the test result and Save. */
@Composable
internal fun ArrConnectionSection(
    state: ArrPageState,
    service: String,
    savedURL: String?,
    onSave: () -> Unit,
) {
    val colors = Mac.colors
    // The subtitle is built from the stored key and the saved URL, so the header sums up the
    // connection while it is folded. The expanded flag lives in the page state, not in this
    // composable.
    ArrSettingsAccordion(
        title = "Connection",
        subtitle = ArrFormText.headerSubtitle(state.storedKey, savedURL),
        icon = MacGlyphs.serverRack,
        expanded = state.isConnectionExpanded,
        onToggle = { state.isConnectionExpanded = !state.isConnectionExpanded },
    ) {
        Text("API Key", color = colors.primaryText, style = MacType.bodySemibold, modifier = Modifier.arrPullUp())
        // Each edit clears the last failure and its own field's red edge, so an old test result
        // goes away once the value changes. The other field's highlight is left as it is.
        ArrTextField(
            value = state.apiKey,
            onValueChange = {
                state.apiKey = it
                state.failure = null
                state.highlightAPIKeyField = false
            },
            placeholder = ArrFormText.keyPrompt(state.storedKey, service),
            secure = true,
            isError = state.highlightAPIKeyField,
            accessibilityLabel = "Your $service API key",
        )
        // keyNote returns null when there is nothing to say, and then no note row is drawn.
        ArrFormText.keyNote(state.storedKey, state.apiKey)?.let { ArrInfoLinkText(it) }
        ArrKeyHelp(service)
        Text("Server URL", color = colors.primaryText, style = MacType.bodySemibold, modifier = Modifier.arrPullUp())
        ArrTextField(
            value = state.serverURL,
            onValueChange = {
                state.serverURL = it
                state.failure = null
                state.highlightURLField = false
            },
            placeholder = "Server URL",
            secure = false,
            isError = state.highlightURLField,
            accessibilityLabel = "Server URL",
        )
        ArrInfoLinkText(ArrFormText.serverURLNote(service))
        // A failure row and the Connected badge are separate conditions, so both show if both are
        // set, with the failure first.
        state.failure?.let { ArrFailureRow(it) }
        if (state.showSuccess) ArrConnectedBadge()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // saveHint is told whether a URL is already saved. A null hint leaves only the button
            // in the row.
            ArrFormText.saveHint(state.apiKey, state.serverURL, savedURL != null)?.let {
                Text(it, color = colors.secondaryText, style = MacType.callout)
            }
            // Save needs both fields filled and no test running: a key with an empty URL keeps it
            // disabled, and during a test its title reads "Testing...".
            IntegrationPrimaryButton(
                title = if (state.isTesting) "Testing..." else "Save Connection",
                onClick = onSave,
                enabled = state.apiKey.isNotEmpty() && state.serverURL.isNotEmpty() && !state.isTesting,
            )
        }
    }
}

/** A card whose header row folds its [content] in and out. */
@Composable
internal fun ArrSettingsAccordion(
    title: String,
    subtitle: String,
    icon: ImageVector,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    IntegrationCard {
        // The whole header row is the toggle target, not just the chevron.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            MacGlyph(icon, MacTokens.IconSize.md, colors.secondaryText)
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.primaryText, style = MacType.cardTitle)
                Text(subtitle, color = colors.secondaryText, style = MacType.callout)
            }
            // The chevron turns by quarterTurn when expanded, so one glyph points both ways.
            MacGlyph(
                MacGlyphs.chevronRight,
                MacTokens.IconSize.sm,
                colors.secondaryText,
                Modifier.rotate(if (expanded) ArrPageTokens.quarterTurn else 0f),
            )
        }
        // Folded content is not composed at all, so anything it remembers is dropped and rebuilt
        // when the card opens again.
        if (expanded) {
            SettingsRowDivider()
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) { content() }
        }
    }
}

/** A setting's title and description beside its switch. */
@Composable
private fun ArrToggleRow(title: String, description: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = Mac.colors
    // The minimum height keeps rows with and without a description the same size.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = ArrPageTokens.contentRowMinHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(title, color = colors.primaryText, style = MacType.bodyMedium)
            description?.let { Text(it, color = colors.secondaryText, style = MacType.callout) }
        }
        // The switch's accessibility description is the row title.
        OrgoSwitch(checked, onChange, contentDescription = title)
    }
}

/** A setting's title beside a menu of values, each shown by [label]. */
@Composable
private fun ArrPickerRow(title: String, values: List<Int>, selected: Int, label: (Int) -> String, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = ArrPageTokens.contentRowMinHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Mac.colors.primaryText, style = MacType.bodyMedium, modifier = Modifier.weight(1f))
        // The saved value is offered even when it is not one of the usual steps.
        val options = (values + selected).distinct().sorted().map { it to label(it) }
        // For steps 15, 30 and 60 with 45 saved, the menu offers 15, 30, 45, 60. With 30 saved,
        // distinct drops the duplicate, so the list stays unchanged.
        OrgoOptionPicker(options, selected, onSelect)
    }
}

/**
 * The caller gives the title and description, so each service page words this switch its own way.
 * The switch writes unmonitorAfterPlex.
 */
@Composable
internal fun ArrAfterItArrivesSection(state: ArrPageState, title: String, description: String, onEdit: () -> Unit) {
    ArrToggleRow(title, description, state.unmonitorAfterPlex) {
        state.unmonitorAfterPlex = it
        onEdit()
    }
}

@Composable
internal fun ArrSlowOrStuckSection(state: ArrPageState, onEdit: () -> Unit) {
    ArrToggleRow(
        "Give up on slow or stuck releases",
        "Skip a release that has not started or not finished in time, and try another.",
        state.skipFailedMonitoringEnabled,
    ) {
        state.skipFailedMonitoringEnabled = it
        onEdit()
    }
    // Turning the switch off only hides the two pickers; the minute values stay in state and come
    // back when it is turned on again.
    if (state.skipFailedMonitoringEnabled) {
        // The steps are minutes, labelled through ArrReleaseWaitMinutesFormat, which forwards each
        // value to ArrFormText.formatMinutes.
        ArrPickerRow(
            "Wait for a release to start",
            listOf(15, 30, 60, 120, 240),
            state.acquisitionTimeoutMinutes,
            ArrReleaseWaitMinutesFormat(ArrFormText),
        ) {
            state.acquisitionTimeoutMinutes = it
            onEdit()
        }
        // These steps run from 360 to 4320 minutes, that is from six hours to three days.
        ArrPickerRow(
            "Wait for a download to finish",
            listOf(360, 720, 1440, 2880, 4320),
            state.downloadTimeoutMinutes,
            ArrDownloadWaitMinutesFormat(ArrFormText),
        ) {
            state.downloadTimeoutMinutes = it
            onEdit()
        }
    }
}

@Composable
internal fun ArrSmartGrabSection(state: ArrPageState, onEdit: () -> Unit) {
    ArrToggleRow(
        "Smart grab",
        "Skip torrent releases that too few people are sharing.",
        state.smartGrabEnabled,
    ) {
        state.smartGrabEnabled = it
        onEdit()
    }
    if (state.smartGrabEnabled) {
        // Seeder counts are labelled as bare numbers, with no unit text.
        ArrPickerRow("Minimum seeders", listOf(1, 2, 3, 5, 10, 20), state.minimumSeeders, { it.toString() }) {
            state.minimumSeeders = it
            onEdit()
        }
        seedersInfoContent()
    }
}

@Composable
internal fun ArrReleaseChoiceSection(state: ArrPageState, upgradeNote: String, onEdit: () -> Unit) {
    ArrToggleRow("Upgrade existing files", upgradeNote, state.upgradeExistingFiles) {
        state.upgradeExistingFiles = it
        onEdit()
    }
}

@Composable
internal fun ArrWhenNothingIsFoundSection(state: ArrPageState, service: String, onEdit: () -> Unit) {
    // The summary is rebuilt on each composition from the fallback tiers and minimumSeeders, so
    // changing the seeder minimum above also changes this text.
    ArrToggleRow(
        "When nothing is found",
        ArrFormText.fallbackSummary(service, state.availabilityFallbackTiers, state.minimumSeeders),
        state.availabilityFallbackEnabled,
    ) {
        state.availabilityFallbackEnabled = it
        onEdit()
    }
}

/**
 * Unlike the other sections, this one writes no ArrPageState: the caller owns both the value and
 * the change handler.
 */
@Composable
internal fun ArrMissingEpisodeSearchSection(enabled: Boolean, onChange: (Boolean) -> Unit) {
    ArrToggleRow(
        "Search for missing episodes",
        "Look again for episodes of a show that are still missing.",
        enabled,
        onChange,
    )
}

/** Shown while the quality choices differ from what the server has. */
@Composable
internal fun ArrApplyRow(service: String, onApply: () -> Unit) {
    // The caller decides when this row is shown. Apply only calls onApply.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Text(
            "These choices are not in $service yet.",
            color = Mac.colors.secondaryText,
            style = MacType.callout,
            modifier = Modifier.weight(1f),
        )
        SolidButton(label = "Apply", onClick = onApply, size = SolidButtonSize.Compact)
    }
}

@Composable
internal fun ArrTrashGuidesFootnote(service: String, guideURL: String) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
        // heightIn with only a minimum adds at least xs of space above the footnote.
        Spacer(Modifier.heightIn(min = MacTokens.Spacing.xs))
        ArrInfoLinkText("The quality choices follow the TRaSH Guides for $service.")
        IntegrationLink(
            text = "TRaSH Guides",
            url = guideURL,
            style = MacType.footnote,
            arrowSize = MacTokens.IconSize.micro,
        )
    }
}
