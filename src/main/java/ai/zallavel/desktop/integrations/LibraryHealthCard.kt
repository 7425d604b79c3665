package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.core.arr.LibraryHealthRow
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The library-health card. It watches the model's state and renders nothing
 * when the state is not visible. Each fix, fix-all and check runs in the
 * card's coroutine scope.
 */
@Composable
fun LibraryHealthCard(
    model: LibraryHealthModel,
    reveal: (List<String>) -> Unit,
) {
    val state by model.state.collectAsState()
    if (!state.isVisible) return
    // The scope is created only while the card is visible. When the state turns invisible, this
    // call leaves composition and the scope is cancelled, which also cancels any fix, fix-all or
    // check still running.
    val scope = rememberCoroutineScope()
    // Stable lambdas so the rows' remember keys hold across recompositions.
    val onFix: (LibraryHealthRow) -> Unit = remember(scope, model) {
        { row -> scope.launch { model.fix(row) } }
    }
    val onFixAll: () -> Unit = remember(scope, model) {
        { scope.launch { model.fixAllSafe() } }
    }
    val onCheck: () -> Unit = remember(scope, model) {
        { scope.launch { model.check() } }
    }
    LibraryHealthCardBody(state, onFix, onFixAll, onCheck, reveal)
}

@Composable
fun LibraryHealthCardBody(
    state: LibraryHealthModel.State,
    onFix: (LibraryHealthRow) -> Unit,
    onFixAll: () -> Unit,
    onCheck: () -> Unit,
    onReveal: (List<String>) -> Unit,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    val colors = Mac.colors
    // Counts rows that are safe and have a fix. A safe row without a fix is left out. The one
    // total goes to every section, so each row's "included" note gives the card-wide count, not
    // the section's.
    val safeCount = state.rows.count { it.isSafe && it.fix != null }
    IntegrationCard {
        IntegrationCardHeader(
            title = "Library health",
            glyph = MacGlyphs.wrench,
            brand = colors.secondaryText,
        ) {
            // The working state is checked first, so while a check or fix runs the spinner hides
            // the count, even when rows are empty.
            when {
                state.isWorking -> IntegrationStatusBadge(
                    "Checking",
                    indicator = IntegrationBadgeIndicator.Spinner,
                    tint = colors.secondaryText,
                )
                // With no rows, the badge wording depends on whether any check has completed yet.
                state.rows.isEmpty() -> IntegrationStatusBadge(
                    LibraryHealthCopy.badge(0, state.lastChecked != null),
                    indicator = IntegrationBadgeIndicator.Dot(colors.iconSuccess),
                    tint = colors.iconSuccess,
                )
                else -> IntegrationStatusBadge(
                    LibraryHealthCopy.badge(state.rows.size, true),
                    indicator = IntegrationBadgeIndicator.Dot(colors.iconWarning),
                    tint = colors.iconWarning,
                )
            }
        }
        IntegrationCardDescription("Sonarr and Radarr imports that missed the household's naming or folders.")
        state.errors.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    size = MacTokens.IconSize.sm,
                    tint = colors.iconWarning,
                )
                Text(line, style = MacType.caption, color = colors.iconWarning)
            }
        }
        // Null until the first check. Otherwise it is a short localized time in the given zone,
        // which can be overridden so the output does not depend on the host.
        val time = state.lastChecked?.let {
            DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(Locale.getDefault())
                .format(it.atZone(zone))
        }
        // Sections render in enum declaration order, whatever order the rows arrive in. A section
        // with no rows is skipped entirely.
        LibraryHealthRow.Section.entries.forEach { section ->
            val rows = state.rows.filter { it.section == section }
            if (rows.isNotEmpty()) {
                SectionBlock(section, rows, state.isWorking, safeCount, onFix, onReveal)
            }
        }
        if (state.notes.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                IntegrationSectionLabel("Notes")
                state.notes.forEach { note ->
                    Text(note, style = MacType.caption, color = colors.tertiaryText)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val clean = state.rows.isEmpty()
            // A fix message overrides every status line. The final empty string keeps the weighted
            // Text in place, so the buttons stay right-aligned even with nothing to say.
            val footnote = state.lastFixMessage
                ?: when {
                    clean && time != null -> LibraryHealthCopy.checkedClean(time)
                    clean -> "Checks on the next Sonarr and Radarr poll."
                    time != null -> LibraryHealthCopy.checked(time)
                    else -> null
                }
                ?: ""
            Text(
                footnote,
                modifier = Modifier.weight(1f),
                style = if (clean) MacType.callout else MacType.caption,
                color = if (state.lastFixMessage != null || clean) {
                    colors.secondaryText
                } else {
                    colors.tertiaryText
                },
            )
            SolidButton(
                "Check now",
                onCheck,
                size = SolidButtonSize.Compact,
                enabled = !state.isWorking,
            )
            // Fix-all is hidden, not disabled, when no row qualifies for it.
            if (safeCount > 0) {
                WithHelp(
                    "Fixes only what cannot cost a file: renames whose name is free, " +
                        "settings, season folders and re-points whose episodes are already " +
                        "in place.",
                ) {
                    SolidButton(
                        LibraryHealthCopy.fixAll(safeCount),
                        onFixAll,
                        kind = SolidButtonKind.Prominent,
                        size = SolidButtonSize.Compact,
                        enabled = !state.isWorking,
                    )
                }
            }
        }
    }
}

/** One section with the four-rows-then-"Show all" disclosure. */
@Composable
private fun SectionBlock(
    section: LibraryHealthRow.Section,
    rows: List<LibraryHealthRow>,
    isWorking: Boolean,
    safeCount: Int,
    onFix: (LibraryHealthRow) -> Unit,
    onReveal: (List<String>) -> Unit,
) {
    val colors = Mac.colors
    // Keyed by section. If an earlier section vanishes and this call shifts position, it starts
    // collapsed instead of inheriting another section's expansion.
    var expanded by remember(section) { mutableStateOf(false) }
    // For example, 7 rows show the first 4 plus a "Show all" link for 7. Expanding shows all 7 and
    // "Show fewer".
    val shown = if (expanded) rows else rows.take(4)
    Column(
        modifier = Modifier.padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Text(
            LibraryHealthCopy.sectionTitle(section),
            style = MacType.captionSemibold,
            color = colors.secondaryText,
            modifier = Modifier.semantics { heading() },
        )
        shown.forEach { row -> RowView(row, isWorking, safeCount, onFix, onReveal) }
        // With exactly 4 rows or fewer, everything is shown and no toggle appears.
        if (rows.size > 4) {
            Text(
                if (expanded) "Show fewer" else LibraryHealthCopy.showAll(rows.size),
                style = MacType.caption,
                color = colors.secondaryText,
                modifier = Modifier.clickable(role = Role.Button) { expanded = !expanded },
            )
        }
    }
}

@Composable
private fun RowView(
    row: LibraryHealthRow,
    isWorking: Boolean,
    safeCount: Int,
    onFix: (LibraryHealthRow) -> Unit,
    onReveal: (List<String>) -> Unit,
) {
    val colors = Mac.colors
    val body: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Selectable so the title and detail can be copied.
            SelectionContainer(Modifier.weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    Text(row.title, style = MacType.callout, color = colors.primaryText)
                    Text(row.detail, style = MacType.caption, color = colors.tertiaryText)
                    // Safe rows note that they are included in the fix-all sweep.
                    if (row.isSafe && row.fix != null && safeCount > 0) {
                        Text(
                            LibraryHealthCopy.included(safeCount),
                            style = MacType.caption,
                            color = colors.tertiaryText,
                        )
                    }
                }
            }
            val label = row.fixLabel
            val buttonWidth = Modifier.widthIn(min = IntegrationTokens.Size.libraryHealthFixMinWidth)
            // A fix takes precedence over reveal. When a row has neither, the spacer reserves the
            // button width so titles line up across rows.
            when {
                label != null -> {
                    // Keyed on the row and callback, so the button gets the same lambda across
                    // recompositions of an unchanged row.
                    val fix = remember(onFix, row) { { onFix(row) } }
                    SolidButton(
                        label,
                        fix,
                        modifier = buttonWidth,
                        size = SolidButtonSize.Compact,
                        enabled = !isWorking,
                    )
                }
                row.reveal.isNotEmpty() -> {
                    val show = remember(onReveal, row) { { onReveal(row.reveal) } }
                    // Unlike the fix button, this stays enabled while a check or fix is running.
                    SolidButton(
                        "Show in Explorer",
                        show,
                        modifier = buttonWidth,
                        size = SolidButtonSize.Compact,
                    )
                }
                else -> Spacer(buttonWidth)
            }
        }
    }
    val help = row.help
    // A null or empty help string renders the row without a tooltip wrapper.
    if (help.isNullOrEmpty()) body() else WithHelp(help, body)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WithHelp(text: String, content: @Composable () -> Unit) =
    TooltipArea(
        tooltip = { IntegrationTooltip(text) },
        content = content,
    )
