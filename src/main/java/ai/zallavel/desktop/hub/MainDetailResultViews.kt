package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import kotlin.io.extension
import ai.zallavel.core.rename.MediaType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ai.zallavel.desktop.components.MacGlyph
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ai.zallavel.core.rename.RenamerCoordinator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import ai.zallavel.core.tmdb.TMDBText
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.desktop.components.macShadow
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import ai.zallavel.desktop.components.BorderedSmallButton
import androidx.compose.foundation.border
import ai.zallavel.core.rename.RenamerResult
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.State
import java.util.Locale
import kotlin.Result
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.settings.SettingsTourTarget
import ai.zallavel.desktop.settings.tourTarget
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import java.util.UUID
import kotlin.collections.IndexedValue
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedVisibilityScope

// ── Language normalization ──────────────────────────────────────

private val LANGUAGE_NORMALIZATION: Map<String, String> =
    buildMap {
        // Only aliases become keys. The canonical code itself is never inserted, so a lookup of
        // "en" finds nothing. If the same alias were passed twice, the later canonical would
        // overwrite the earlier one.
        fun map(canonical: String, vararg aliases: String) {
            for (alias in aliases) {
                put(alias, canonical)
            }
        }
        // All keys are lowercase, so lookups match only lowercase input.
        map("en", "eng", "english")
        map("ja", "jpn", "japanese")
        map("ru", "rus", "russian")
        // Some languages list both the ISO 639-2 bibliographic and terminology codes (fre/fra,
        // ger/deu), so either form maps to the same two-letter ISO 639-1 code.
        map("fr", "fre", "fra", "french")
        map("de", "ger", "deu", "german")
        map("es", "spa", "spanish")
        map("it", "ita", "italian")
        map("pt", "por", "portuguese")
        map("zh", "zho", "chi", "chinese")
        map("ko", "kor", "korean")
        map("hi", "hin", "hindi")
        map("ar", "ara", "arabic")
        map("th", "tha", "thai")
        map("pl", "pol", "polish")
        map("tr", "tur", "turkish")
        map("uk", "ukr", "ukrainian")
        map("nl", "nld", "dut", "dutch")
        map("sv", "swe", "swedish")
        map("no", "nor", "norwegian")
        map("da", "dan", "danish")
        map("fi", "fin", "finnish")
        map("cs", "ces", "cze", "czech")
        map("hu", "hun", "hungarian")
        map("ro", "ron", "rum", "romanian")
        map("bg", "bul", "bulgarian")
        map("hr", "hrv", "croatian")
        map("sr", "srp", "serbian")
        map("he", "heb", "hebrew")
        map("vi", "vie", "vietnamese")
        map("id", "ind", "indonesian")
        map("ms", "msa", "may", "malay")
        map("ta", "tam", "tamil")
        map("te", "tel", "telugu")
    }

private const val SECONDS_PER_MINUTE = 60

@Composable
private fun ResultsHeaderView(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    Row(
        modifier =
            modifier.padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xs,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both labels have a weight of 1f, so the row width is split evenly into two columns.
        Text(
            text = "Original",
            modifier = Modifier.weight(1f),
            color = colors.secondaryText,
            style = HubType.callout,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Renamed",
            modifier = Modifier.weight(1f),
            color = colors.secondaryText,
            style = HubType.callout,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One rename result: the original name, then the new name (or the reason it was not renamed)
 * and, for renamed rows, the status pills.
 */
@Composable
private fun ResultRowView(
    item: BeforeAfterItem,
    reasonShownAbove: Boolean,
    preferredLanguage: String?,
) {
    val colors = Mac.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.beforeURL.name,
            color = colors.ink(),
            style = HubType.body,
            modifier = Modifier.weight(1f).padding(end = MacTokens.Spacing.sm),
        )
        // Both halves take weight 1f, so the original name and the result split the row width
        // equally.
        Row(
            modifier = Modifier.weight(1f).padding(start = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copied to a local so the null check below smart-casts; a property of an item from
            // another module cannot be smart-cast directly.
            val afterURL = item.afterURL
            // A failed row shows why it failed rather than the name it would have had.
            if (afterURL != null && item.outcome != BeforeAfterOutcome.failed) {
                val afterColor = when {
                    // Branch order matters: any row whose outcome is not renamed turns orange even
                    // when a new name exists, and green is reserved for renamed rows whose state
                    // is completed; renamed rows still processing stay plain ink.
                    item.outcome != BeforeAfterOutcome.renamed -> HubColors.signalOrange(colors)
                    item.state == ProcessingState.completed -> HubColors.signalGreen(colors)
                    else -> colors.ink()
                }
                Text(
                    afterURL.name,
                    color = afterColor,
                    style = HubType.body,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    // When the reason is already shown above this row, a short generic line
                    // replaces the message so it is not repeated; the shared reason leaves out
                    // rows that failed with a new name, so those keep their own.
                    Text(
                        if (reasonShownAbove && afterURL == null && item.outcome == BeforeAfterOutcome.failed) "Not renamed." else item.message,
                        color = HubColors.retryPendingText(colors),
                        style = HubType.body,
                    )
                    // retriesOnNextScan is nullable, so comparing with true treats null as no
                    // retry; the hint appears only for failed rows.
                    if (item.outcome == BeforeAfterOutcome.failed && item.retriesOnNextScan == true) {
                        Text(
                            "Tries again automatically.",
                            color = colors.ink(0.85f),
                            style = HubType.subheadline,
                        )
                    }
                }
            }

            // Pills only on renamed rows that have a new file.
            if (item.outcome == BeforeAfterOutcome.renamed && afterURL != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Audio-language match pill.
                        audioLanguageLabel(item.audioLanguages, preferredLanguage)?.let { (text, color) ->
                            Pill(text, color)
                        }
                        // This row's media type.
                        item.mediaType?.let { MediaTypeLabel(it) }
                    }
                    // Drawn on its own line under the language and media-type pills rather than
                    // beside them.
                    if (item.languageMismatch) {
                        Pill(
                            "Wrong audio language",
                            HubTokens.Swatch.warningCoral,
                            fill = 0.2f,
                            glyph = MacGlyphs.exclamationTriangleFill,
                            help = "Detected audio language does not match your preferred language",
                        )
                    }
                    val oldExt = item.beforeURL.extension
                    val newExt = afterURL.extension
                    // The comparison ignores case, so "MKV" against "mkv" shows no pill, while
                    // movie.avi becoming movie.mkv shows ".AVI → .MKV".
                    if (!oldExt.equals(newExt, ignoreCase = true)) {
                        Pill(
                            ".${oldExt.uppercase()} → .${newExt.uppercase()}",
                            HubTokens.Swatch.pastelBlue,
                            fill = 0.2f,
                            glyph = HubGlyphs.arrowTriangleSwap,
                            help = "An existing file with a different extension was found. " +
                                "The larger file was kept automatically.",
                        )
                    }
                    // The pill appears only when a note exists, and the note itself becomes the
                    // tooltip text.
                    item.remappingNote?.let { note ->
                        Pill(
                            "Renumbered",
                            HubTokens.Swatch.softPurple,
                            fill = 0.2f,
                            glyph = HubGlyphs.arrowTriangle2Circlepath,
                            help = note,
                        )
                    }
                }
            }
        }
    }
}

// Small coloured label; wrapped in a tooltip when help text is given.
@Composable
private fun Pill(
    text: String,
    color: Color,
    fill: Float = 0.3f,
    glyph: ImageVector? = null,
    help: String? = null,
) {
    // Held as a lambda so the same label renders with or without the tooltip wrapper.
    val body: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .background(color.copy(alpha = fill), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (glyph != null) {
                // The icon gets no content description because the text beside it carries the
                // meaning.
                Icon(glyph, contentDescription = null, tint = color, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(text, color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (help != null) {
        HubTooltip(help) { body() }
    } else {
        body()
    }
}

@Composable
private fun MediaTypeLabel(type: MediaType) {
    when (type) {
        MediaType.movie -> Pill("Movie", HubTokens.Swatch.pastelGold)
        MediaType.series -> Pill("TV Show", HubTokens.Swatch.pastelGreen)
        MediaType.anime -> Pill("Anime", HubTokens.Swatch.pastelPink)
    }
}

// Pure mapping from audio language tags to a label and its colour.
internal fun audioLanguageLabel(audioLanguages: List<String>, preferredLanguage: String?): Pair<String, Color>? {
    // Tags are lowercased, mapped through LANGUAGE_NORMALIZATION when listed, then deduplicated,
    // so repeated tracks count once.
    val langs = audioLanguages
        .map { it.lowercase().let { c -> LANGUAGE_NORMALIZATION[c] ?: c } }
        .toSet()
    // Only lowercased, so it matches just tags as they read after normalization; a match wins over
    // every rule below, even "en".
    val preferred = preferredLanguage?.lowercase()
    if (preferred != null && langs.contains(preferred)) {
        return preferred.uppercase() to languageColor(preferred)
    }
    val nonEnglish = langs - setOf("en", "und")
    // No tracks, or only "en"/"und", yields no label.
    if (nonEnglish.isEmpty()) return null
    // For example, ["en", "fr"] gives "Dual Audio", while ["fr"] alone falls through to "FR".
    if (langs.contains("en") && nonEnglish.size == 1) {
        return "Dual Audio" to HubTokens.Swatch.pastelBlue
    }
    if (nonEnglish.size == 1) {
        val lang = nonEnglish.first()
        return lang.uppercase() to languageColor(lang)
    }
    // Sorted for a stable label, so {fr, de, en} gives "DE/FR", with "en" left out.
    return nonEnglish.sorted().joinToString("/") { it.uppercase() } to HubTokens.Swatch.pastelBlue
}

private fun languageColor(lang: String): Color = when (lang) {
    "fr" -> HubTokens.Swatch.langFrench
    "de" -> HubTokens.Swatch.langGerman
    "it" -> HubTokens.Swatch.langItalian
    "es" -> HubTokens.Swatch.langSpanish
    "pt" -> HubTokens.Swatch.langPortuguese
    "ja" -> HubTokens.Swatch.pastelBlue
    "ko" -> HubTokens.Swatch.langKorean
    "zh" -> HubTokens.Swatch.langChinese
    "ru" -> HubTokens.Swatch.langRussian
    "ar" -> HubTokens.Swatch.langArabic
    "hi" -> HubTokens.Swatch.langHindi
    else -> HubTokens.Swatch.langOther
}

/**
 * Compact failure banner shown above a rename job's row list when a
 * group-level error means NONE of the files were renamed.
 */
@Composable
private fun SharedFailureBanner(reason: String, count: Int) {
    val colors = Mac.colors
    // One tint drives both the glyph and the background, which is the same color at 10% alpha, so
    // the banner stays a single color family.
    val tint = HubColors.retryPendingText(colors)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.10f))
            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to Top so the glyph stays beside the first line of the reason when the
        // text wraps onto several lines.
        MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.smPlus, tint)
        // weight(1f) gives the text column the width left after the glyph, so long reasons wrap
        // instead of overflowing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(reason, color = colors.ink(), style = HubType.bodyMedium)
            Text(
                "None of the $count files below were renamed.",
                color = colors.ink(0.85f),
                style = HubType.subheadline,
            )
        }
    }
}

/**
 * Context-menu dropdown rendered as a focusable [Popup] anchored
 * at the given pointer position.
 */
@Composable
private fun RowContextMenu(
    at: IntOffset,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // The popup is focusable so it takes keyboard focus while open, and onDismissRequest hands its
    // closing back to the caller.
    Popup(
        popupPositionProvider = AtPointer(at),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        RowContextMenuContent(colors, shape, entries, onDismiss)
    }
}

// The context-menu row used for each entry of a result's menu,
// and the builder that assembles the menu entries for one row of the results list.
@Composable
private fun ContextMenuItem(entry: MenuEntry.Action, onClick: () -> Unit) {
    val m = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Disabled entries never highlight. Hover tracking is switched off for them too, so lit stays
    // false.
    val lit = hovered && entry.enabled
    val glyphTint = when {
        // The red tint for destructive entries applies only while unlit. On the accent fill, every
        // entry uses onFill.
        !lit -> if (entry.destructive) HubColors.signalRed(m) else m.primaryText
        else -> m.onFill
    }
    // The hoverable and clickable modifiers share one interaction source, so hover state comes
    // from the same source that handles clicks. Indication is null because the accent background
    // already shows the hover.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (entry.enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(MacTokens.Corner.xs))
            .background(if (lit) m.accentFill else Color.Transparent)
            .hoverable(interaction, enabled = entry.enabled)
            .clickable(interactionSource = interaction, indication = null, enabled = entry.enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(entry.glyph, MacTokens.IconSize.md, glyphTint)
        Text(entry.title, color = glyphTint, maxLines = 1, style = HubType.body)
    }
}

/** Row context menu — the coordinator's row actions (reveal, copy names/paths, manual match,
 *  rematch, report a problem) plus remove, with the removes marked destructive. */
private fun rowMenu(
    coordinator: RenamerCoordinator,
    item: BeforeAfterItem,
    offset: Int,
    selected: Set<Int>,
): List<MenuEntry> {
    // A completed row gains Show Original Location and has its match entries disabled.
    val completed = item.state == ProcessingState.completed
    return buildList {
        add(MenuEntry.Action("Show in File Explorer", MacGlyphs.folder) { coordinator.smartRevealInFinder(offset) })
        if (completed) add(MenuEntry.Action("Show Original Location", HubGlyphs.arrowUturnBackward) { coordinator.showOriginalFile(offset) })
        add(MenuEntry.Separator)
        // Without a new URL there is one copy entry, titled "Copy Filename", but it still calls
        // copyNewFilename.
        if (item.afterURL != null) {
            add(MenuEntry.Action("Copy New Filename", HubGlyphs.docOnDoc) { coordinator.copyNewFilename(offset) })
            add(MenuEntry.Action("Copy New Path", HubGlyphs.docOnDocFill) { coordinator.copyNewPath(offset) })
        } else {
            add(MenuEntry.Action("Copy Filename", HubGlyphs.docOnDoc) { coordinator.copyNewFilename(offset) })
        }
        add(MenuEntry.Action("Copy Original Filename", HubGlyphs.docOnClipboard) { coordinator.copyOriginalFilename(offset) })
        add(MenuEntry.Separator)
        // Only the row whose id matches manualMatchableIndex gets this entry. It stays listed
        // after completion but is disabled.
        if (coordinator.manualMatchableIndex?.id == offset) {
            add(
                MenuEntry.Action(
                    "Manual Match...",
                    HubGlyphs.personAndBackgroundDotted,
                    enabled = !completed,
                ) { coordinator.userInitiatedManualMatch() },
            )
        }
        if (coordinator.rematchableIndex == offset) {
            add(
                MenuEntry.Action(
                    "Re-Match...",
                    HubGlyphs.arrowTriangle2Circlepath,
                    enabled = !completed,
                ) { coordinator.userInitiatedRematch(offset) },
            )
        }
        add(MenuEntry.Separator)
        add(MenuEntry.Action("Report a Problem...", HubGlyphs.exclamationmarkBubble) { coordinator.reportProblem(offset) })
        add(MenuEntry.Separator)
        // Bulk removal is offered only when the clicked row is part of a multi-row selection. For
        // example, with rows {2, 5, 7} selected, row 5 offers "Remove 3 Items from List", while
        // row 4 removes only itself and leaves the selection alone.
        if (selected.size > 1 && offset in selected) {
            add(
                MenuEntry.Action(
                    "Remove ${selected.size} Items from List",
                    HubGlyphs.trash,
                    destructive = true,
                ) { coordinator.removeSelected() },
            )
        } else {
            add(
                MenuEntry.Action(
                    "Remove from List",
                    HubGlyphs.trash,
                    destructive = true,
                ) { coordinator.removeItem(offset) },
            )
        }
    }
}

@Composable
private fun ResultListRow(
    coordinator: RenamerCoordinator,
    item: BeforeAfterItem,
    offset: Int,
    isSelected: Boolean,
    isLast: Boolean,
    reasonShownAbove: Boolean,
    preferredLanguage: String?,
    selected: Set<Int>,
    onPrimaryClick: (metaDown: Boolean, shiftDown: Boolean) -> Unit,
) {
    val colors = Mac.colors
    // Position of the open context menu, or null while it is closed.
    var menuAt by remember { mutableStateOf<IntOffset?>(null) }
    // Keyed on onPrimaryClick so the handler is rebuilt when the callback changes. pointerInput is
    // keyed on it and on offset, so either change restarts the loop and a stale callback is never
    // called.
    val click = remember(onPrimaryClick) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                // Runs until pointerInput restarts or the row leaves composition.
                while (true) {
                    val event = awaitPointerEvent()
                    // Moves and releases are ignored, so a click acts once, on press.
                    if (event.type != PointerEventType.Press) continue
                    val position = event.changes.firstOrNull()?.position ?: continue
                    // Secondary is checked first, so a press with both buttons opens the menu
                    // instead of selecting.
                    when {
                        event.buttons.isSecondaryPressed ->
                            menuAt = IntOffset(position.x.toInt(), position.y.toInt())
                        event.buttons.isPrimaryPressed -> onPrimaryClick(
                            event.keyboardModifiers.isMetaPressed || event.keyboardModifiers.isCtrlPressed,
                            event.keyboardModifiers.isShiftPressed,
                        )
                    }
                }
            }
        }
    }

    // Completed items are drawn at 70% opacity.
    Column(
        modifier = Modifier
            .alpha(if (item.state == ProcessingState.completed) 0.7f else 1f)
            .pointerInput(offset, click),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            if (isSelected) {
                val tint = HubColors.selectionHighlight(colors)
                // Declared before ResultRowView so it draws behind it. matchParentSize keeps it
                // from enlarging the row. Its alpha is 15% of the tint's own, so a tint at 1.0
                // gives 0.15.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .padding(
                            horizontal = HubTokens.Dimension.selectionInsetH,
                            vertical = HubTokens.Dimension.selectionInsetV,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.sm))
                        .background(tint.copy(alpha = tint.alpha * 0.15f)),
                )
            }
            ResultRowView(
                item = item,
                reasonShownAbove = reasonShownAbove,
                preferredLanguage = preferredLanguage,
            )
        }
        // No divider under the last row.
        if (!isLast) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm),
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
            )
        }
        // The menu exists only while menuAt is set. Dismissing clears it.
        menuAt?.let { at ->
            RowContextMenu(
                at = at,
                entries = rowMenu(coordinator, item, offset, selected),
                onDismiss = remember { { menuAt = null } },
            )
        }
    }
}

// Shared failure reason when ≥ 2 shown rows failed with the same message and
// were not renamed. null → per-row reasons.
private fun sharedFailureReason(items: List<IndexedValue<BeforeAfterItem>>): Pair<String, Int>? {
    // Failed rows that still have an afterURL are left out, so they keep their own per-row reason.
    val failed = items.filter { it.value.outcome == BeforeAfterOutcome.failed && it.value.afterURL == null }
    // A single failure never gets the shared card, only its own row reason.
    if (failed.size < 2) return null
    val msg = failed.first().value.message
    // Three visible rows failing with the same message give (message, 3). Any differing message
    // falls back to per-row reasons.
    return if (failed.all { it.value.message == msg }) msg to failed.size else null
}

// ── Results area ──────────────────────────────────────────────────────────────

fun filteredItems(
    items: List<BeforeAfterItem>,
    filter: MediaType?,
    searchText: String,
): List<IndexedValue<BeforeAfterItem>> {
    // A null query turns off text matching, so only the media-type filter applies.
    val query = TMDBText.sanitizedSearchQuery(searchText)
    // withIndex keeps each row's index in the unfiltered list, so selection and deletion still
    // address the right item when a filter hides rows. For example, a row shown first but stored
    // fifth keeps index 4.
    return items.withIndex().filter { (_, item) ->
        (filter == null || item.mediaType == filter) &&
            (query == null ||
                item.beforeURL.name.contains(query, ignoreCase = true) ||
                (item.afterURL?.name?.contains(query, ignoreCase = true) == true))
    }
}

@Composable
fun ResultsAreaView(
    coordinator: RenamerCoordinator,
    searchText: String,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    onRowClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val beforeAfter by coordinator.beforeAfter.collectAsState()
    val filter by coordinator.activeMediaTypeFilter.collectAsState()
    val selected = coordinator.selectedIndices.collectAsState()
    // Filtering reruns only when the items, the filter or the search text change.
    val items = remember(beforeAfter, filter, searchText) {
        filteredItems(beforeAfter, filter, searchText)
    }
    // Counted over the filtered rows, so the shared card describes only what is visible.
    val shared = sharedFailureReason(items)
    val scroll = rememberScrollState()
    // Taken from the unfiltered list, so when the newest item is filtered out, no visible row is
    // marked latest.
    val lastId = beforeAfter.lastOrNull()?.id
    CardView(modifier.padding(MacTokens.Spacing.base)) {
        ResultsAreaContent(colors, scroll, coordinator, hub, onOpenSettings, shared, items, lastId, onRowClick, selected)
    }
}

// Plain click replaces the selection with just this row. Shift extends a
// contiguous range from the coordinator's last-selected anchor (with ⌘ the
// range is added to the current selection); ⌘ alone toggles this row. A range covers only the rows
// [shown] lets through, never rows a filter hides.
internal fun select(coordinator: RenamerCoordinator, idx: Int, shift: Boolean, command: Boolean, shown: (Int) -> Boolean = { true }) {
    val current = coordinator.selectedIndices.value
    val anchor = coordinator.lastSelectedIndex
    when {
        // With no anchor yet, shift is ignored and the click is handled as ⌘ or as a plain click.
        shift && anchor != null -> {
            // The range includes both ends: anchor 2 and click 5 give {2, 3, 4, 5}. Shift leaves
            // the anchor unchanged, so repeated shift-clicks all extend from the same row.
            val range = (minOf(anchor, idx)..maxOf(anchor, idx)).filter(shown).toSet()
            coordinator.selectedIndices.value = if (command) current + range else range
        }
        command -> {
            coordinator.selectedIndices.value =
                if (idx in current) current - idx else current + idx
            coordinator.lastSelectedIndex = idx
        }
        else -> {
            coordinator.selectedIndices.value = setOf(idx)
            coordinator.lastSelectedIndex = idx
        }
    }
}

fun deleteSelected(coordinator: RenamerCoordinator) {
    // Delete from high index to low so removals don't shift earlier indices.
    coordinator.selectedIndices.value.sortedDescending().forEach { coordinator.removeItem(it) }
    // Clear the selection after deleting, because the old indices no longer match the shortened
    // list.
    coordinator.selectedIndices.value = emptySet()
}

// ── Toolbar buttons ───────────────────────────────────────────────────────────

// Toolbar capsule: icon plus an optional label. Each button owns its
// interaction source so hover is tracked per button.
@Composable
private fun ToolbarIconButton(
    glyph: ImageVector,
    label: String,
    tooltip: String,
    showLabel: Boolean,
    style: ToolbarStyle = ToolbarStyle.Glass,
    isDisabled: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Hover elevates the glass capsule; prominent fades its accent fill.
    val fill = animateColorAsState(
        when (style) {
            ToolbarStyle.Glass -> when {
                hovered -> colors.cardBackgroundElevated
                else -> Color.Transparent
            }
            ToolbarStyle.Prominent -> when {
                hovered -> colors.accentFill.copy(alpha = 0.85f)
                else -> colors.accentFill
            }
        },
        tween(150),
    )
    val ink = when (style) {
        ToolbarStyle.Glass -> colors.primaryText
        ToolbarStyle.Prominent -> colors.onFill
    }
    HubTooltip(tooltip, modifier) {
        ToolbarIconButtonContent(isDisabled, interaction, onClick, showLabel, fill, glyph, ink, label)
    }
}

/**
 * Floating glass toolbar: an import button, slots that only show when their action
 * applies (undo / redo / rematch / manual match / rename), and an always-visible
 * settings gear at the end.
 */
@Composable
private fun FloatingActionBar(
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    val beforeAfter by coordinator.beforeAfter.collectAsState()
    val selected by coordinator.selectedIndices.collectAsState()
    val records by coordinator.history.records.collectAsState()
    val undone by coordinator.history.undoneRecords.collectAsState()
    val results by coordinator.results.collectAsState()

    val readyCount = beforeAfter.count { it.state == ProcessingState.ready }
    // A selection takes priority over the ready count. With 3 selected and 5 ready, the label
    // reads "Rename 3 Selected".
    val renameLabel = if (selected.isNotEmpty()) {
        "Rename ${selected.size} Selected"
    } else if (readyCount > 0) {
        "Rename All ($readyCount)"
    } else {
        "Rename"
    }
    // Any selection enables Rename, even if none of the selected items is ready. With no
    // selection, at least one ready item is needed.
    val renameDisabled = beforeAfter.isEmpty() || (selected.isEmpty() && readyCount == 0)
    // The coordinator's value is read again only when the selection, results or before/after list
    // changes. Otherwise the remembered value is reused.
    val rematchIndex: Int? = remember(selected, results, beforeAfter) { coordinator.rematchableIndex }
    val manualMatch: ManualMatchInfo? = remember(selected, results, beforeAfter) { coordinator.manualMatchableIndex }
    val showLabel = hub.showLabelsInToolbar

    Row(
        modifier = modifier
            .padding(horizontal = MacTokens.Spacing.md)
            .macShadow(
                HubColors.scrim(0.2f),
                HubTokens.Shadow.floatingBarRadius,
                HubTokens.Shadow.floatingBarY,
                shape = CircleShape,
            )
            .liquidGlass(colors, CircleShape)
            .padding(MacTokens.Spacing.smPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolbarIconButton(
            glyph = HubGlyphs.squareAndArrowDown,
            label = "Import",
            tooltip = "Import media files to organize (Ctrl+O)",
            showLabel = showLabel,
            modifier = Modifier.tourTarget(SettingsTourTarget.ImportButton),
            onClick = { coordinator.isShowingFileImporter.value = true },
        )
        BarSlot(visible = beforeAfter.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.trash,
                label = "Clear",
                tooltip = "Clear the file list",
                showLabel = showLabel,
                onClick = { coordinator.clear() },
            )
        }
        BarSlot(visible = records.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnBackward,
                label = "Undo",
                tooltip = "Undo the last rename",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.undoLast() } },
            )
        }
        // Undo All appears only when there are at least two records, since with one record Undo
        // does the same thing.
        BarSlot(visible = records.size > 1) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnBackwardCircle,
                label = "Undo All",
                tooltip = "Undo all renames",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.undoAll() } },
            )
        }
        BarSlot(visible = undone.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnForward,
                label = "Redo",
                tooltip = "Redo the last undone rename",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.redo() } },
            )
        }
        BarSlot(visible = rematchIndex != null) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowClockwise,
                label = "Rematch",
                tooltip = "Search again for a better match",
                showLabel = showLabel,
                onClick = { rematchIndex?.let { coordinator.userInitiatedRematch(it) } },
            )
        }
        BarSlot(visible = manualMatch != null) {
            ToolbarIconButton(
                glyph = MacGlyphs.magnifyingGlass,
                label = "Match",
                tooltip = "Choose a match manually",
                showLabel = showLabel,
                onClick = { coordinator.userInitiatedManualMatch() },
            )
        }
        // With auto-apply on, the Rename button is hidden. With it off, the button shows whenever
        // files are listed, and renameDisabled greys it out.
        BarSlot(visible = !hub.autoApplyRenames && beforeAfter.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.checkmark,
                label = renameLabel,
                tooltip = renameLabel,
                showLabel = showLabel,
                isDisabled = renameDisabled,
                onClick = { scope.launch { coordinator.applySelected() } },
            )
        }
        ToolbarIconButton(
            glyph = MacGlyphs.gear,
            label = "Settings",
            tooltip = "Open Settings (Ctrl+,)",
            showLabel = showLabel,
            onClick = onOpenSettings,
        )
    }
}

// With nothing selected, selects every ready item first, then applies the selection.
suspend fun renameSelectedOrReady(coordinator: RenamerCoordinator) {
  // A non-empty selection is kept as is, ready or not.
  if (coordinator.selectedIndices.value.isEmpty()) {
    // withIndex comes before filter so each index points into the full beforeAfter list, not the
    // filtered one. If nothing is ready, the selection stays empty.
    coordinator.selectedIndices.value = coordinator.beforeAfter.value
      .withIndex()
      .filter { it.value.state == ProcessingState.ready }
      .map { it.index }
      .toSet()
  }
  coordinator.applySelected()
}

/**
 * Animated bar slot. Collapses entirely when not visible so it takes no layout space.
 * Fades and expands horizontally on show, fades and shrinks on hide.
 */
@Composable
private fun BarSlot(visible: Boolean, content: @Composable () -> Unit) {
  // Fade and resize share one motion spec so they finish together.
  AnimatedVisibility(
    visible = visible,
    enter = fadeIn(HubTokens.Motion.expand()) + expandHorizontally(HubTokens.Motion.expand()),
    exit = fadeOut(HubTokens.Motion.expand()) + shrinkHorizontally(HubTokens.Motion.expand()),
  ) { content() }
}

/**
 * Displays a countdown the caller supplies and does not tick it itself; the retry timer and both
 * callbacks are owned by the caller.
 */
@Composable
fun RetryBannerView(
    countdownSeconds: Int,
    onRetryNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // Shown as "m:ss" once at least a minute remains, otherwise as plain seconds.
    val countdown = if (countdownSeconds >= 60) {
        "${countdownSeconds / 60}:${(countdownSeconds % 60).toString().padStart(2, '0')}"
    } else {
        "${countdownSeconds}s"
    }
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    // Clip comes before background, and the same shape is passed to border, so the fill and
    // outline share the rounded corners.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(shape)
            .background(HubColors.material(colors))
            .border(MacTokens.Border.base, HubColors.signalOrange(colors).copy(alpha = 0.30f), shape)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(HubGlyphs.arrowTriangleheadClockwise, MacTokens.IconSize.mdLarge, colors.signalOrangeText)
        // Weight lets the text take the leftover width, so Retry Now and Cancel keep their natural
        // size at the trailing end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text("Renaming service temporarily unavailable", style = HubType.bodyMedium, color = colors.primaryText)
            Text("Retrying automatically in $countdown", style = HubType.callout, color = HubColors.secondaryInk(colors))
        }
        BorderedSmallButton("Retry Now", onRetryNow)
        HubTooltip("Cancel auto-retry") {
            Text(
                "Cancel",
                modifier = Modifier.clickable(onClick = onCancel),
                style = HubType.callout,
                color = colors.signalOrangeText,
            )
        }
    }
}

private fun floatingActionBarResults(
    resultsDelegate: State<List<Result<RenamerResult>>>,
): List<Result<RenamerResult>> = resultsDelegate.value

/**
 * Locale.ROOT keeps the result independent of the default locale, for example "en" always becomes
 * "EN" and never takes Turkish dotted-I casing.
 */
private fun audioLanguageLabel(language: String): String = language.uppercase(Locale.ROOT)

@Composable
private fun PillRow(
    text: String,
    color: Color,
    fill: Float,
    glyph: ImageVector?,
) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = fill))
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a glyph the pill shows text alone.
        if (glyph != null) {
            MacGlyph(glyph, MacTokens.IconSize.sm, color)
        }
        Text(text, color = color, maxLines = 1, style = HubType.calloutSemibold)
    }
}

// Hosts the pill content inside its wrapper.
@Composable
private fun PillBody(body: @Composable () -> Unit) {
    body()
}

@Composable
private fun RowContextMenuContent(
    colors: MacPalette,
    shape: RoundedCornerShape,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .macShadow(colors.shadow, MacTokens.Shadow.radius, MacTokens.Shadow.y, shape)
            .clip(shape)
            .background(colors.menuSurface)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.xs),
    ) {
        for (entry in entries) {
            when (entry) {
                MenuEntry.Separator -> HorizontalDivider(
                    modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
                    thickness = MacTokens.Border.thin,
                    color = colors.cardBorder,
                )
                is MenuEntry.Action -> ContextMenuItem(entry) {
                    // The menu is dismissed before the action runs, so it still closes if run()
                    // throws.
                    onDismiss()
                    entry.run()
                }
            }
        }
    }
}

/**
 * Content of the results viewport: the scrollable column of rows with the optional
 * shared failure banner, the scrollbar and the floating action bar.
 *
 * The result `Column` takes the viewport height (`BoxWithConstraints.maxHeight`) as its
 * minimum height so it still fills the viewport when content is short, and scrolls
 * when it is taller.
 */
@Composable
private fun BoxWithConstraintsScope.ResultsAreaContent(
    scroll: ScrollState,
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    shared: Pair<String, Int>?,
    items: List<IndexedValue<BeforeAfterItem>>,
    lastId: UUID?,
    onRowClick: () -> Unit,
    selectedState: State<Set<Int>>,
) {
    // Read the viewport height here, outside the Column: inside verticalScroll the height is
    // unbounded, so it can't be measured there.
    val viewport = maxHeight
    Column(
        modifier = Modifier
            .fillMaxSize()
            .scrollFade(scroll)
            .verticalScroll(scroll)
            .heightIn(min = viewport),
    ) {
        // The shared reason is shown once above all rows, and every row then gets reasonShownAbove
        // = true.
        shared?.let { (reason, count) ->
            SharedFailureBanner(reason, count)
        }
        // Selection is keyed by the IndexedValue offset, not by item id.
        for ((offset, item) in items) {
            ResultListRow(
                coordinator = coordinator,
                item = item,
                offset = offset,
                isSelected = selectedState.value.contains(offset),
                isLast = item.id == lastId,
                reasonShownAbove = shared != null,
                preferredLanguage = hub.preferredLanguageForBadges,
                selected = selectedState.value,
                onPrimaryClick = remember(onRowClick, item, coordinator, offset, items) {
                    { command: Boolean, shift: Boolean ->
                        onRowClick()
                        // Completed items are not selectable.
                        if (item.state != ProcessingState.completed) {
                            select(coordinator, offset, shift, command, items.map { it.index }.toSet()::contains)
                        }
                    }
                },
            )
        }
        // With no rows the spacer is left out, so an empty list adds no trailing gap.
        if (items.isNotEmpty()) {
            Spacer(Modifier.height(HubTokens.Dimension.rowsBottomSpacer))
        }
    }
    // The scrollbar and action bar sit outside the scrolling Column, so they stay fixed while rows
    // scroll.
    MacScrollbar(
        scroll,
        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
    FloatingActionBar(
        coordinator,
        hub,
        onOpenSettings,
        Modifier.padding(
            start = MacTokens.Spacing.sm,
            end = MacTokens.Spacing.sm,
            bottom = MacTokens.Spacing.base,
        ),
    )
}

// Card content of the results area: a tinted header with a divider on top,
// and a weighted box below that hosts the result rows.
@Composable
private fun BoxScope.ResultsAreaContent(
    colors: MacPalette,
    scroll: ScrollState,
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    shared: Pair<String, Int>?,
    items: List<IndexedValue<BeforeAfterItem>>,
    lastId: UUID?,
    onRowClick: () -> Unit,
    selected: State<Set<Int>>,
) {
    Column(Modifier.fillMaxSize().tourTarget(SettingsTourTarget.HomeResults)) {
        // The tint sits on this inner column, so it covers only the header and its divider, not
        // the rows below.
        Column(Modifier.background(HubColors.headerBackground(colors))) {
            ResultsHeaderView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Dimension.headerHeight),
            )
            // Kept inside the tinted column, so the divider stays directly under the header.
            HorizontalDivider(thickness = MacTokens.Border.thin, color = colors.cardBorder)
        }
        // The weight gives the box all height left after the header, so the body never pushes the
        // header out. BottomCenter anchors children to the bottom edge whenever they are shorter
        // than the box.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
            ResultsAreaContent(scroll, coordinator, hub, onOpenSettings, shared, items, lastId, onRowClick, selected)
        }
    }
}

// Circular clickable pill showing the toolbar glyph and, optionally, its label.
@Composable
private fun ToolbarIconButtonContent(
    isDisabled: Boolean,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    showLabel: Boolean,
    fill: State<Color>,
    glyph: ImageVector,
    ink: Color,
    label: String,
) {
    // Modifier order matters here. Clipping comes before the background, so the fill is circular.
    // Padding comes after clickable, so the padded area is part of the hit target. With indication
    // set to null no ripple is drawn, so any pressed or hover look has to come from the fill
    // passed in. Disabled buttons fade the whole pill, glyph included, to 40%.
    Row(
        modifier =
            Modifier
                .alpha(if (isDisabled) 0.4f else 1.0f)
                .clip(CircleShape)
                .background(fill.value)
                .hoverable(interaction, enabled = !isDisabled)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = !isDisabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = if (showLabel) MacTokens.Spacing.md else MacTokens.Spacing.sm, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the accessibility description, so the button keeps a name even when
        // the label text is hidden.
        MacGlyph(
            glyph,
            size = MacTokens.IconSize.base,
            tint = ink,
            contentDescription = label,
        )
        // Labelled pills get wider horizontal padding. A single line stops a long label from
        // wrapping and making the pill taller.
        if (showLabel) {
            Text(text = label, color = ink, maxLines = 1, style = HubType.cardTitleMedium)
        }
    }
}

@Composable
private fun FloatingActionBarClearButton(showLabel: Boolean, coordinator: RenamerCoordinator) {
    // Clear is called directly in the click handler, unlike undo and redo, which launch in a
    // scope.
    ToolbarIconButton(
        glyph = HubGlyphs.xmarkCircle,
        label = "Clear",
        tooltip = "Clear all files from the list (Ctrl+K)",
        showLabel = showLabel,
        onClick = {
            coordinator.clear()
        },
    )
}

@Composable
private fun FloatingActionBarUndoButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    // The undo is launched in the caller's scope, so the click returns at once and the work is
    // cancelled along with that scope.
    ToolbarIconButton(
        glyph = HubGlyphs.arrowUturnBackward,
        label = "Undo",
        tooltip = "Undo last rename operation (Ctrl+Z)",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.undoLast() }
        },
    )
}

@Composable
private fun FloatingActionBarUndoAllButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    ToolbarIconButton(
        glyph = HubGlyphs.arrowCounterclockwise,
        label = "Undo All",
        tooltip = "Revert all renames in this session",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.undoAll() }
        },
    )
}

@Composable
private fun FloatingActionBarRedoButton(showLabel: Boolean, scope: CoroutineScope, coordinator: RenamerCoordinator) {
    ToolbarIconButton(
        glyph = HubGlyphs.arrowUturnForward,
        label = "Redo",
        tooltip = "Redo last undone operation (Ctrl+Shift+Z)",
        showLabel = showLabel,
        onClick = {
            scope.launch { coordinator.redo() }
        },
    )
}

/**
 * Re-match toolbar button. Asks the coordinator to re-match the
 * selected row; does nothing when no row index is available.
 */
@Composable
private fun RematchButton(
    showLabel: Boolean,
    rematchIndex: Int?,
    coordinator: RenamerCoordinator,
) {
    // The lambda sees the rematchIndex from the latest composition. When it is null, a click
    // returns without calling the coordinator.
    ToolbarIconButton(
        glyph = HubGlyphs.arrowTriangle2Circlepath,
        label = "Re-match",
        tooltip = "Re-match: Choose a different match from alternatives",
        showLabel = showLabel,
        onClick = {
            val idx = rematchIndex ?: return@ToolbarIconButton
            coordinator.userInitiatedRematch(idx)
        },
    )
}

/**
 * Manual Match takes no row index, so the coordinator call passes no selection.
 */
@Composable
private fun ManualMatchButton(
    showLabel: Boolean,
    coordinator: RenamerCoordinator,
) {
    ToolbarIconButton(
        glyph = HubGlyphs.personAndBackgroundDotted,
        label = "Manual Match",
        tooltip = "Manual Match: Search and select a match (Ctrl+Shift+M)",
        showLabel = showLabel,
        onClick = { coordinator.userInitiatedManualMatch() },
    )
}

/**
 * Rename toolbar button, drawn in the prominent style and disabled
 * when [renameDisabled] is set. The rename runs in [scope].
 */
@Composable
private fun RenameButton(
    renameLabel: String,
    showLabel: Boolean,
    renameDisabled: Boolean,
    scope: CoroutineScope,
    coordinator: RenamerCoordinator,
) {
    // onClick cannot suspend, so the rename is launched into scope and is cancelled along with
    // that scope.
    ToolbarIconButton(
        glyph = HubGlyphs.checkmarkCircleFill,
        label = renameLabel,
        tooltip = "$renameLabel (Ctrl+R)",
        showLabel = showLabel,
        style = ToolbarStyle.Prominent,
        isDisabled = renameDisabled,
        onClick = {
            scope.launch { renameSelectedOrReady(coordinator) }
        },
    )
}

// ── Bar slot content ─────────────────────────────────────────────────

/**
 * Animated content of a bar slot: simply renders [content].
 */
@Composable
private fun BarSlotContent(
    @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
    content: @Composable () -> Unit,
) {
    // The scope parameter only lets this serve as AnimatedVisibility content. No enter or exit
    // modifiers are applied here, so any animation comes from the enclosing AnimatedVisibility.
    content()
}

// ── Cancel button ────────────────────────────────────────────────────

/** Small ⊗ button used inside the retry banner to cancel an
 *  in-flight auto-retry. */
@Composable
private fun RetryCancelButton(onCancel: () -> Unit, colors: MacPalette) {
    // Raw Box + clickable without indication, so only the glyph is drawn.
    Box(
        modifier = Modifier.clickable(
            interactionSource = null,
            indication = null,
            role = Role.Button,
            onClick = onCancel,
        ),
    ) {
        // The glyph has no visible text, so contentDescription gives the button its accessible
        // name.
        MacGlyph(
            glyph = MacGlyphs.xmark,
            size = MacTokens.IconSize.xs,
            tint = HubColors.secondaryInk(colors),
            contentDescription = "Cancel auto-retry",
        )
    }
}
