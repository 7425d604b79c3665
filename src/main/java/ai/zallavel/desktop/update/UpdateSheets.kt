package ai.zallavel.desktop.update

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString

/**
 * The update offer: what is ready, what changed since the installed version, and Update Now.
 * An optional update can be put off or skipped; a required one can only be installed or the
 * app quit through [quit]. Closing the sheet otherwise counts as Remind Me Later.
 */
@Composable
fun UpdateReminderSheet(updater: AppUpdater, quit: () -> Unit, close: () -> Unit) {
    val feed by updater.prompt.collectAsState()
    // Leaving the sheet defers an optional offer that is still open.
    DisposableEffect(updater) { UpdateReminderSheetDisposable(updater) }
    val offered = feed
    if (offered == null) {
        // Answered elsewhere (or never offered): nothing to show.
        LaunchedEffect(Unit) { close() }
        return
    }
    val required = offered.isRequiredFor(updater.installedVersion)
    UpdateSheetColumn(
        title = if (required) UpdateCopy.REQUIRED_TITLE else UpdateCopy.REMINDER_TITLE,
        line = UpdateCopy.reminderLine(offered, updater.installedVersion, required),
        notes = offered.notesSince(updater.installedVersion),
    ) {
        if (required) {
            SolidButton(label = "Quit ZallaVel", onClick = quit)
        } else {
            SolidButton(label = UpdateCopy.SKIP, onClick = { updater.skipThisVersion(); close() })
            SolidButton(label = UpdateCopy.REMIND_LATER, onClick = { updater.remindLater(); close() })
        }
        SolidButton(
            label = UpdateCopy.UPDATE_NOW,
            onClick = { updater.updateNow(); close() },
            kind = SolidButtonKind.Prominent,
        )
    }
}

/**
 * What [Updates.result] has to tell: the update that just installed with its notes, the one that
 * failed with Try Again ([onCheckAgain]) and Copy Details, or this version's own notes. Leaving the
 * sheet clears the result.
 */
@Composable
fun UpdateResultSheet(onCheckAgain: () -> Unit, onClose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // However the sheet is left (Esc included), its result has been seen and is not shown again.
    DisposableEffect(Unit) { onDispose { Updates.result = null } }
    when (val result = Updates.result) {
        null -> LaunchedEffect(Unit) { onClose() }
        Updates.Result.WhatsNew -> UpdateSheetColumn(
            title = "What's New in ZallaVel",
            line = null,
            notes = Updates.whatsNewInThisVersion(),
        ) {
            SolidButton(label = "Done", onClick = onClose, kind = SolidButtonKind.Prominent)
        }
        is Updates.Result.Installed -> when (val outcome = result.outcome) {
            is UpdateInstaller.Outcome.Updated -> UpdateSheetColumn(
                title = UpdateCopy.updatedTitle(outcome.to),
                line = null,
                notes = Updates.notesBetween(outcome.from, outcome.to),
            ) {
                SolidButton(label = "Done", onClick = onClose, kind = SolidButtonKind.Prominent)
            }
            is UpdateInstaller.Outcome.Failed -> UpdateSheetColumn(
                title = UpdateCopy.failedTitle(outcome.to),
                line = "${outcome.detail} ${UpdateCopy.FAILED_BODY}",
                notes = emptyList(),
            ) {
                SolidButton(
                    label = "Copy Details",
                    onClick = { clipboard.setText(AnnotatedString(outcome.raw.ifEmpty { outcome.detail })) },
                )
                SolidButton(label = "Close", onClick = onClose)
                SolidButton(
                    label = "Try Again",
                    onClick = { onCheckAgain(); onClose() },
                    kind = SolidButtonKind.Prominent,
                )
            }
        }
    }
}

/** The update sheets' shared layout: heading, one line of detail, the notes, and [buttons] at the end. */
@Composable
private fun UpdateSheetColumn(
    title: String,
    line: String?,
    notes: List<ReleaseNote>,
    buttons: @Composable () -> Unit,
) {
    val colors = Mac.colors
    Column(
        Modifier.width(MacTokens.Modal.updateWidth).padding(MacTokens.Modal.padding),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Text(title, color = colors.primaryText, style = MacType.title2Semibold, modifier = Modifier.semantics { heading() })
        line?.let { Text(it, color = colors.secondaryText, style = MacType.body) }
        if (notes.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = MacTokens.Modal.updateNotesHeight).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            ) {
                notes.forEach { ReleaseNoteEntry(it) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Spacer(Modifier.weight(1f))
            buttons()
        }
    }
}

/** One release: "0.2.0 · May 3", then each non-empty section with its lines. */
@Composable
private fun ColumnScope.ReleaseNoteEntry(note: ReleaseNote) {
    val colors = Mac.colors
    Text(UpdateCopy.noteHeading(note), color = colors.primaryText, style = MacType.bodySemibold)
    note.sections.forEach { (section, lines) ->
        Text(section, color = colors.secondaryText, style = MacType.calloutSemibold)
        lines.forEach { Text("\u2022 $it", color = colors.primaryText, style = MacType.callout) }
    }
}
