/*
 * Draws the Automation settings pane as a column of cards whose controls all read one snapshot of
 * the settings store and write each change straight back. A write bumps the store's revision, the
 * snapshot is rebuilt, and the cards recompose with the new values. ChipList's inline fields for
 * keywords and file types keep their open state and typed text in one remembered ChipEditors
 * object, so a write does not close or clear them. The pane's root coordinates and the field
 * bounds recorded there let a press on the pane dismiss an open field. Plan checks gate the
 * watcher and the audio-language controls, and on Free those controls route the user to the plans
 * page instead of saving.
 */
package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.BorderedSmallButton
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoStepper
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsNote
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import java.util.Locale

/** The languages offered for subtitles and preferred audio (ISO 639-1). */
private val LANGUAGES = listOf("en", "es", "fr", "de", "it", "pt", "nl", "sv", "pl", "ru", "ja", "ko", "zh", "hi", "ar")
    .map { it to Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }

/**
 * Upper bound of the "Delete old files" stepper, which runs from 1 to 365 days.
 */
private const val MAX_OLD_FILE_DAYS = 365
/**
 * Upper bound of the "Minimum duration" stepper, which runs from 1 to 120 minutes.
 */
private const val MAX_DURATION_MINUTES = 120

/**
 * The Automation settings pane: Manual or Automatic processing, the watch folders and what
 * happens to their subfolders, which files are skipped, and subtitle and audio language rules.
 * The watcher and audio-language checks need a paid [plan]; on Free they offer the plans instead.
 */
@Composable
fun AutomationPane(
    store: SettingsStore,
    plan: AutomationPlan,
    navigator: SettingsPaneNavigator,
) {
    // Every control reads from values and writes straight to the store; the write bumps the
    // revision, which rebuilds values.
    val revision by store.revision.collectAsState()
    // Keyed on revision, so every store write yields a fresh AutomationValues, and controls never
    // show a value older than the last write.
    val values = remember(revision) { AutomationValues(store) }
    // Not keyed on revision, so an open keyword or extension field and its typed text survive the
    // store writes made while it is open.
    val editors = remember { ChipEditors() }
    // Shared by the mode picker and both lock lines; it always opens the plans page at the lowest
    // tier that includes automation.
    val upsell = { plan.openPlans(plan.lowestTierWithAutomation) }

    // Records the column's layout coordinates in editors.root and installs the press handler that
    // hands each press to dismissEditorsOnPress. The field bounds reported by ChipList are in root
    // coordinates, so both sides measure in the same space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { editors.root = it }
            .pointerInput(editors) { awaitPointerEventScope { dismissEditorsOnPress(editors) } },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Processing mode.
        SettingsCard(modifier = Modifier.tourTarget(SettingsTourTarget.ProcessingMode), inset = MacTokens.Settings.cardInset) {
            // On a plan without the watcher, picking Automatic opens the plans and stores nothing,
            // so the picker stays on Manual. Picking Manual is always saved. For example, with
            // canUseWatcher false, picking true calls upsell(), while picking false calls
            // setAutomaticMode(false).
            SettingsCardTitle("Processing Mode", AutomationGlyphs.gearshape2, trailing = {
                CapsuleSegmentedPicker(
                    options = listOf(false to "Manual", true to "Automatic"),
                    selected = values.autoApplyRenames,
                    onSelect = { automatic -> if (automatic && !plan.canUseWatcher) upsell() else store.setAutomaticMode(automatic) },
                )
            })
            // Follows the stored mode, not the last pick, so after a blocked switch it still
            // describes Manual review.
            SettingsNote(
                if (values.autoApplyRenames) "Files are renamed and filed as soon as they are recognised."
                else "You review every new name and approve it before anything moves.",
            )
            // Shown whenever the plan lacks the watcher, whichever mode is stored.
            if (!plan.canUseWatcher) PlanLock("Automatic mode comes with the ${plan.lowestTierWithAutomation.planPhrase}.", upsell)
        }

        // Watch folders, only in automatic mode.
        if (values.autoApplyRenames) {
            // The whole card is left out in Manual mode; the saved folders stay in the store and
            // reappear when Automatic is chosen again.
            SettingsCard(modifier = Modifier.tourTarget(SettingsTourTarget.WatchFolders), inset = MacTokens.Settings.cardInset) {
                // Appends the picked folders to the saved ones and drops duplicates, keeping
                // first-seen order. For example, saved [A] plus picked [A, B] stores [A, B]. A
                // cancelled pick returns an empty list and writes nothing.
                SettingsCardTitle("Watch Folders", AutomationGlyphs.folderFill, trailing = {
                    BorderedSmallButton("Add Folder", onClick = {
                        val picked = DesktopFolderPicker.chooseFolders("Choose Watch Folders")
                        if (picked.isNotEmpty()) store.storeWatcherDirectories((values.watcherFolders + picked).distinct())
                    })
                })
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    // Without the watcher in the plan, the toggle is shown but disabled.
                    OrgoToggleRow(
                        "Watch for new files",
                        values.isWatcherEnabled,
                        { store.isWatcherEnabled = it },
                        enabled = plan.canUseWatcher,
                    )
                    // Shown only when no folder is saved yet.
                    if (values.watcherFolders.isEmpty()) SettingsNote("Add the folder your new releases arrive in.")
                    // One row per saved folder. Removing one stores the list without it, which is
                    // exact because additions are kept distinct.
                    values.watcherFolders.forEach { folder ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                            MacGlyph(AutomationGlyphs.folderFill, MacTokens.IconSize.md, Mac.colors.secondaryText)
                            // The weight lets the path take the width left between the icon and
                            // the remove button; maxLines keeps a long path on one line.
                            Text(folder, color = Mac.colors.primaryText, style = MacType.body, maxLines = 1, modifier = Modifier.weight(1f))
                            // The description names the folder, so each remove button reads
                            // differently to a screen reader.
                            GlyphButton(AutomationGlyphs.minusCircleFill, "Remove $folder") {
                                store.storeWatcherDirectories(values.watcherFolders - folder)
                            }
                        }
                    }
                    InsetDivider(MacTokens.Spacing.xs)
                    // Gets the same editors as the keyword list, so the extension field is
                    // dismissed by the same root press handler.
                    SubfolderSettings(store, values, editors)
                }
            }
        }

        // Which files are skipped or cleared away.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            // Unlike the watch folders, this card shows in both modes.
            SettingsCardTitle("File Filters", AutomationGlyphs.listBulletIndent)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                SettingsBlock {
                    OrgoToggleRow("Detect RAR archives", values.rarDetectionEnabled, { store.rarDetectionEnabled = it })
                    SettingsNote("Files inside RAR archives are found and processed once extracted.")
                }
                InsetDivider(MacTokens.Spacing.xs)
                SettingsBlock {
                    OrgoToggleRow("Skip files with keywords", values.skipKeywordsEnabled, { store.skipKeywordsEnabled = it })
                    // The keyword chips slide in and out with the toggle; the stored keywords are
                    // kept while it is off.
                    AnimatedVisibility(values.skipKeywordsEnabled) {
                        // Commit trims and lowercases the typed text, then adds it only if it is
                        // non-empty and not already listed. For example, "  Sample " stores
                        // "sample". The field closes on every commit, including a rejected one.
                        ChipList(
                            items = values.skipKeywords,
                            onRemove = { store.skipKeywords = values.skipKeywords - it },
                            editing = editors.editingKeyword,
                            text = editors.keywordText,
                            onText = { editors.keywordText = it },
                            onOpen = editors::openKeyword,
                            onBounds = { editors.keywordBounds = it },
                            onCommit = {
                                val keyword = editors.keywordText.trim().lowercase()
                                if (keyword.isNotEmpty() && keyword !in values.skipKeywords) store.skipKeywords = values.skipKeywords + keyword
                                editors.closeKeyword()
                            },
                            addLabel = "Add Keyword",
                            fieldWidth = MacTokens.Automation.keywordFieldWidth,
                        )
                    }
                }
                InsetDivider(MacTokens.Spacing.xs)
                SettingsBlock {
                    OrgoToggleRow("Minimum duration", values.minimumMediaDurationEnabled, { store.minimumMediaDurationEnabled = it })
                    // The stepper and the trash option exist only while the duration filter is on.
                    if (values.minimumMediaDurationEnabled) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                            Text("Skip files shorter than", color = Mac.colors.secondaryText, style = MacType.body)
                            // Clamped to 1…MAX_DURATION_MINUTES, so a zero-minute threshold can't
                            // be set here.
                            OrgoStepper(
                                value = values.minimumMediaDurationMinutes,
                                range = 1..MAX_DURATION_MINUTES,
                                onValueChange = { store.minimumMediaDurationMinutes = it },
                                label = "minutes",
                                format = { "$it min" },
                            )
                        }
                        OrgoToggleRow("Move short files to the Trash", values.trashShortDurationFiles, { store.trashShortDurationFiles = it })
                        AutomationPaneSingletons.`lambda$1067361860`()
                    }
                }
                InsetDivider(MacTokens.Spacing.xs)
                SettingsBlock {
                    OrgoToggleRow("Delete old files", values.deleteOldFilesEnabled, { store.deleteOldFilesEnabled = it })
                    if (values.deleteOldFilesEnabled) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                            Text("Older than", color = Mac.colors.secondaryText, style = MacType.body)
                            // Clamped to 1…MAX_OLD_FILE_DAYS, so at most a year can be chosen.
                            OrgoStepper(
                                value = values.deleteOldFilesDays,
                                range = 1..MAX_OLD_FILE_DAYS,
                                onValueChange = { store.deleteOldFilesDays = it },
                                label = "days",
                                format = { "$it days" },
                            )
                        }
                    }
                }
            }
        }

        // Subtitles and audio language.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Subtitles & Audio", AutomationGlyphs.captionsBubble)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                SettingsBlock {
                    OrgoToggleRow("Download subtitles", values.autoDownloadSubtitles, { store.autoDownloadSubtitles = it })
                    // Language and fallback choices appear only while subtitle download is on.
                    if (values.autoDownloadSubtitles) {
                        LanguageRow("Subtitle language", values.subtitleLanguage) { store.subtitleLanguage = it }
                        OrgoToggleRow(
                            "Subtitles for foreign-language audio",
                            values.foreignLanguageSubtitleFallback,
                            { store.foreignLanguageSubtitleFallback = it },
                        )
                    }
                }
                InsetDivider(MacTokens.Spacing.xs)
                SettingsBlock {
                    // The one plan check that gates all three audio controls below and the lock
                    // line.
                    val audio = plan.canDetectAudioLanguage
                    // When disabled, the row dims its label and LanguageRow drops any pick, so the
                    // stored language can't change.
                    LanguageRow("Preferred audio language", values.preferredAudioLanguage, enabled = audio) { store.preferredAudioLanguage = it }
                    OrgoToggleRow("Allow original Japanese audio for anime", values.animeAllowOriginalLanguage, { store.animeAllowOriginalLanguage = it }, enabled = audio)
                    // Warns only when the anime exception is on and the Sonarr preference
                    // conflicts with it. With either one off, nothing is shown.
                    if (values.animeDubbedConflict && values.animeAllowOriginalLanguage) {
                        SettingsNote("Sonarr is set to prefer dubbed anime, so original-language releases may be replaced.")
                    }
                    OrgoToggleRow(
                        "Keep foreign shows in their original language",
                        values.allowOriginalLanguageForForeignShows,
                        { store.allowOriginalLanguageForForeignShows = it },
                        enabled = audio,
                    )
                    AutomationPaneSingletons.`lambda$128506132`()
                    // Offers the same lowest automation tier as the mode lock.
                    if (!audio) PlanLock("Audio language checks come with the ${plan.lowestTierWithAutomation.planPhrase}.", upsell)
                }
            }
        }
    }
}

/** Subfolder scanning, leftover cleanup by file type, and empty-folder removal. */
@Composable
private fun SubfolderSettings(store: SettingsStore, values: AutomationValues, editors: ChipEditors) {
    SettingsBlock {
        // Disabled unless AutomationValues reports scanning can be enabled, per the note below:
        // the watcher on and a folder saved.
        OrgoToggleRow(
            "Scan subfolders",
            values.subfolderScanningEnabled,
            { store.subfolderScanningEnabled = it },
            enabled = values.canEnableSubfolderScanning,
        )
        SettingsNote("Media inside folders in a watch folder is found too. Needs the watcher on and a saved watch folder.")
        // Cleanup and empty-folder options apply only to scanned subfolders, so they are hidden
        // while scanning is off.
        if (values.subfolderScanningEnabled) {
            OrgoToggleRow("Clean up leftover files", values.subfolderCleanupEnabled, { store.subfolderCleanupEnabled = it })
            if (values.subfolderCleanupEnabled) {
                AutomationPaneSingletons.`lambda$1709322773`()
                FlowLayout(spacing = MacTokens.Spacing.sm) {
                    // One checkbox chip per built-in extension. Toggling writes back the whole map
                    // with just that entry replaced. For example, unchecking "nfo" stores the map
                    // with nfo set to false.
                    values.cleanupExtensionStates.forEach { (extension, on) ->
                        OrgoCheckboxChip(".$extension", on) { store.cleanupExtensionStates = values.cleanupExtensionStates + (extension to it) }
                    }
                }
                // Custom types are rejected when they duplicate a built-in type as well as a
                // custom one, so ".nfo" can't be added beside the built-in chip.
                ChipList(
                    items = values.customCleanupExtensions,
                    onRemove = { store.customCleanupExtensions = values.customCleanupExtensions - it },
                    editing = editors.editingExtension,
                    text = editors.extensionText,
                    onText = { editors.extensionText = it },
                    onOpen = editors::openExtension,
                    onBounds = { editors.extensionBounds = it },
                    onCommit = {
                        val extension = editors.extensionText.trim().removePrefix(".").lowercase()
                        val known = values.customCleanupExtensions + values.cleanupExtensionStates.keys
                        if (extension.isNotEmpty() && extension !in known) {
                            // Stored without the leading dot and lowercased. For example, ".MKV"
                            // is stored as "mkv", and the chip prefix shows it as ".mkv".
                            store.customCleanupExtensions = values.customCleanupExtensions + extension
                        }
                        editors.closeExtension()
                    },
                    addLabel = "Add Type",
                    fieldWidth = MacTokens.Automation.extensionFieldWidth,
                    prefix = ".",
                )
            }
            OrgoToggleRow("Remove empty folders", values.subfolderRemoveEmptyFolders, { store.subfolderRemoveEmptyFolders = it })
            if (values.subfolderRemoveEmptyFolders) AutomationPaneSingletons.`lambda$587493196`()
        }
    }
}

/**
 * Removable chips for [items], then either an "add" chip or, while [editing], an inline field that
 * commits on Enter. The field reports its root bounds so a press outside closes it.
 */
@Composable
private fun ChipList(
    items: List<String>,
    onRemove: (String) -> Unit,
    editing: Boolean,
    text: String,
    onText: (String) -> Unit,
    onOpen: () -> Unit,
    onBounds: (androidx.compose.ui.geometry.Rect) -> Unit,
    onCommit: () -> Unit,
    addLabel: String,
    fieldWidth: androidx.compose.ui.unit.Dp,
    prefix: String = "",
) {
    val colors = Mac.colors
    FlowLayout(spacing = MacTokens.Spacing.sm) {
        // Each item becomes a filled pill drawn with the prefix, so stored extensions show with
        // their dot while the store keeps them bare.
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.wash(MacTokens.Automation.tokenFill))
                    .padding(horizontal = MacTokens.Automation.tokenPillHorizontal, vertical = MacTokens.Spacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                Text("$prefix$item", color = colors.primaryText, style = MacType.callout)
                GlyphButton(MacGlyphs.xmark, "Remove $item") { onRemove(item) }
            }
        }
        // While editing, the field replaces the add chip; the remaining branch shows that chip
        // instead, so only one of them is drawn at a time.
        if (editing) {
            // The bounds are read before clipping and reported on every layout, so the press
            // handler always compares against the field's current place on screen.
            Row(
                modifier = Modifier
                    .width(fieldWidth)
                    .onGloballyPositioned { onBounds(it.boundsInRoot()) }
                    .clip(CircleShape)
                    .border(MacTokens.Border.thin, colors.accent, CircleShape)
                    .padding(horizontal = MacTokens.Automation.tokenPillHorizontal, vertical = MacTokens.Spacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Done on the keyboard and the return button both call the same onCommit, so both
                // paths apply the same trimming and duplicate checks.
                BasicTextField(
                    value = text,
                    onValueChange = onText,
                    singleLine = true,
                    textStyle = MacType.callout.copy(color = colors.primaryText),
                    cursorBrush = SolidColor(colors.primaryText),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onCommit() }),
                    modifier = Modifier.weight(1f),
                )
                GlyphButton(AutomationGlyphs.returnKey, "Add") { onCommit() }
            }
        } else {
            // Clicking only asks the caller to open editing; the editing flag lives in the
            // caller's ChipEditors.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(MacTokens.Border.thin, colors.wash(MacTokens.Automation.pillBorderInactive), CircleShape)
                    .clickable(role = Role.Button, onClick = onOpen)
                    .padding(horizontal = MacTokens.Automation.tokenPillHorizontal, vertical = MacTokens.Spacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                MacGlyph(AutomationGlyphs.plus, MacTokens.IconSize.xs, colors.secondaryText)
                Text(addLabel, color = colors.secondaryText, style = MacType.callout)
            }
        }
    }
}

/** A row naming a language setting with its picker at the end. */
@Composable
private fun LanguageRow(label: String, selected: String, enabled: Boolean = true, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label dims with the row, but the picker itself is not disabled.
        Text(label, color = if (enabled) Mac.colors.primaryText else Mac.colors.secondaryText, style = MacType.bodyMedium)
        Spacer(Modifier.weight(1f))
        // The guard keeps a disabled row's picker open-able but turns any pick into a no-op.
        OrgoOptionPicker(LANGUAGES, selected, { if (enabled) onSelect(it) })
    }
}

/** A lock line offering the plans that unlock a setting. */
@Composable
private fun PlanLock(text: String, onUpgrade: () -> Unit) {
    // The text takes the weight, so long plan wording wraps beside the lock glyph while the button
    // keeps its size.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        MacGlyph(AutomationGlyphs.lock, MacTokens.IconSize.sm, Mac.colors.secondaryText)
        Text(text, color = Mac.colors.secondaryText, style = MacType.callout, modifier = Modifier.weight(1f))
        BorderedSmallButton("View Plans", onClick = onUpgrade)
    }
}

/** A small glyph that acts as a button. */
@Composable
private fun GlyphButton(glyph: ImageVector, description: String, onClick: () -> Unit) {
    // Draws the glyph in secondary ink as a circular, clickable button. The description is its
    // only accessible name, for example "Remove Downloads".
    MacGlyph(
        glyph,
        MacTokens.IconSize.sm,
        Mac.colors.secondaryText,
        modifier = Modifier.clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentDescription = description,
    )
}
