/*
 * Renders the feedback form and drives its send flow. FeedbackPage keeps the message, a phase, the
 * diagnostics summary, the redacted log, the screenshot list and a failure text in remembered
 * Compose state. A launched effect fills the summary and log on the IO dispatcher, and the send
 * lambda moves the phase from Editing to Sending, then to Sent or Queued, or back to Editing with
 * a failure. captureWindow reads the window bounds, then captures and encodes on IO, appending to
 * the same list the page renders as thumbnails or writing the shared failure state.
 */
package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackDiagnosticsSummary
import ai.zallavel.core.feedback.FeedbackScreenshot
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsNote
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.BorderedSmallButton
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/**
 * These are dp values, applied through .dp: the message field's minimum height, the log box's
 * maximum height before it scrolls, and each thumbnail's width.
 */
private const val MESSAGE_MIN_HEIGHT = 120
private const val LOG_MAX_HEIGHT = 180
private const val THUMBNAIL_WIDTH = 96

/**
 * The Send Feedback page: a message (starting from [draft]), optional window captures, the
 * diagnostics summary and the redacted log that go with it, and Send. Sending moves through
 * [FeedbackPhase]: Sent when the server took the report, Queued when the outbox keeps it for later.
 */
@Composable
fun FeedbackPage(env: FeedbackEnvironment, draft: String = "") {
    val colors = Mac.colors
    // remember has no key, so draft only seeds the first value; a different draft passed later is
    // ignored while this composition lives.
    var message by remember { mutableStateOf(draft) }
    var phase by remember { mutableStateOf(FeedbackPhase.Editing) }
    // These states are held as MutableState objects rather than delegated, so
    // loadFeedbackDiagnostics and the capture action can be handed the holders and write into
    // them.
    val summary = remember { mutableStateOf<FeedbackDiagnosticsSummary?>(null) }
    val redactedLog = remember { mutableStateOf("") }
    val screenshots = remember { mutableStateListOf<FeedbackScreenshot>() }
    val failure = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on env, so a new environment rebuilds the capture action; screenshots, scope and
    // failure stay the same objects across recompositions.
    val capture = remember(env) { captureWindowAction(screenshots, env, scope, failure) }

    // The registry and sysctl queries block, so the diagnostics load off the UI thread.
    LaunchedEffect(env) { withContext(Dispatchers.IO) { loadFeedbackDiagnostics(env, summary, redactedLog) } }

    // The phase becomes Sending before the coroutine starts, which disables both the text field
    // and the button in the same frame, so a second click cannot start another send.
    val send = {
        phase = FeedbackPhase.Sending
        failure.value = null
        scope.launch {
            // The try expression's value becomes the new phase. A caught OrgoApiException returns
            // the form to Editing with the message and screenshots kept, so the user can retry.
            phase = try {
                // The summary is taken afresh at send, so it tells the state as the report leaves.
                val sent = withContext(Dispatchers.IO) {
                    // The message is trimmed, and toList passes a copy of the screenshot list. The
                    // log may still be empty if the diagnostics load has not finished.
                    env.outbox.send(message.trim(), env.installId, freshDiagnostics(env), redactedLog.value, screenshots.toList())
                }
                if (sent) FeedbackPhase.Sent else FeedbackPhase.Queued
            } catch (e: OrgoApiException) {
                // This fallback text is used when the exception carries no message.
                failure.value = e.message ?: "The server did not accept the report."
                FeedbackPhase.Editing
            }
        }
        Unit
    }

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        // After Sent or Queued, return@Column ends the column early, so the form, the error row
        // and the button are skipped. Nothing here leaves those phases, so the confirmation stays.
        if (phase == FeedbackPhase.Sent || phase == FeedbackPhase.Queued) {
            SettingsCard(inset = MacTokens.Settings.cardInset) {
                SettingsCardTitle(
                    if (phase == FeedbackPhase.Sent) "Feedback Sent" else "Feedback Saved",
                    if (phase == FeedbackPhase.Sent) MacGlyphs.checkmarkCircle else MacGlyphs.clockArrowCirclepath,
                )
                SettingsNote(
                    if (phase == FeedbackPhase.Sent) "Thank you. Your report reached us."
                    else "You seem to be offline. Your report is saved and goes out once the connection is back.",
                )
            }
            return@Column
        }

        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Message", MacGlyphs.envelope)
            val shape = RoundedCornerShape(MacTokens.Corner.base)
            // Editing is only allowed in the Editing phase, so the text cannot change while a send
            // is in flight.
            BasicTextField(
                value = message,
                onValueChange = { message = it },
                enabled = phase == FeedbackPhase.Editing,
                textStyle = MacType.body.copy(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = MESSAGE_MIN_HEIGHT.dp)
                    .background(colors.inputFieldBackground, shape)
                    .border(MacTokens.Border.thin, colors.separator, shape)
                    .padding(MacTokens.Spacing.sm),
                decorationBox = { inner ->
                    Box {
                        // The placeholder sits under the inner field in the same Box. A
                        // whitespace-only message hides it, yet Send stays disabled because that
                        // check uses isNotBlank.
                        if (message.isEmpty()) {
                            Text("What happened, or what would you like to see?", color = colors.placeholder, style = MacType.body)
                        }
                        inner()
                    }
                },
            )
        }

        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Screenshots", MacGlyphs.macwindow, trailing = {
                BorderedSmallButton("Capture Window", onClick = capture)
            })
            if (screenshots.isEmpty()) {
                SettingsNote("Add a capture of the app window to show what you see.")
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                    // remove drops the first element equal to shot; each thumbnail caches its
                    // decoded bitmap by shot.id.
                    screenshots.forEach { shot -> ScreenshotThumbnail(shot) { screenshots.remove(shot) } }
                }
            }
        }

        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Sent With Your Report", MacGlyphs.infoCircle)
            // Reading into a local val lets the null check smart-cast s for the rows below.
            val s = summary.value
            if (s == null) {
                SettingsNote("Collecting diagnostics…")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                    // Labels and their order are fixed. App comes from a constant and the rest
                    // from the summary; the boolean watcherState shows as "on" or "off".
                    for ((label, value) in listOf(
                        "App" to FeedbackDiagnostics.APP_NAME,
                        "System" to s.osVersion,
                        "Processor" to s.chipName,
                        "Memory" to s.ramBucket,
                        "Media server" to s.mediaServer,
                        "Library size" to s.librarySizeBucket,
                        "Renaming" to s.renameMode,
                        "Watch folder" to if (s.watcherState) "on" else "off",
                    )) {
                        Row {
                            // A fixed 120 dp label column keeps the values aligned in one column.
                            Text(label, color = colors.secondaryText, style = MacType.callout, modifier = Modifier.width(120.dp))
                            Text(value, color = colors.primaryText, style = MacType.callout)
                        }
                    }
                }
            }
            // The log section appears only once the load has written a non-empty log.
            if (redactedLog.value.isNotEmpty()) {
                Spacer(Modifier.padding(top = MacTokens.Spacing.sm))
                SettingsNote("Recent log, with your file paths and titles removed:")
                // SelectionContainer lets the user copy the log text. The box is capped at
                // LOG_MAX_HEIGHT and scrolls past it.
                SelectionContainer {
                    Text(
                        redactedLog.value,
                        color = colors.secondaryText,
                        style = MacType.monoCaption,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = LOG_MAX_HEIGHT.dp)
                            .background(colors.inputFieldBackground, RoundedCornerShape(MacTokens.Corner.base))
                            .verticalScroll(rememberScrollState())
                            .padding(MacTokens.Spacing.sm),
                    )
                }
            }
        }

        // This row shows send failures and also capture failures from captureWindow; dismissing it
        // clears the shared state.
        failure.value?.let { OrgoInlineErrorRow("Couldn't send feedback", it, onDismiss = { failure.value = null }) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // The button is enabled only in Editing with a non-blank message; for example, a
            // message of two spaces keeps it disabled.
            SolidButton(
                if (phase == FeedbackPhase.Sending) "Sending…" else "Send Feedback",
                onClick = send,
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Standard,
                enabled = phase == FeedbackPhase.Editing && message.isNotBlank(),
                leading = MacGlyphs.envelope,
            )
        }
    }
}

/** A capture's thumbnail with a remove button under it. */
@Composable
private fun ScreenshotThumbnail(shot: FeedbackScreenshot, onRemove: () -> Unit) {
    // Decoding runs once per shot.id. runCatching turns a decode failure into null, in which case
    // only the Remove button is drawn.
    val bitmap = remember(shot.id) { runCatching { SkiaImage.makeFromEncoded(shot.jpeg).toComposeImageBitmap() }.getOrNull() }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = "Screenshot", contentScale = ContentScale.Fit, modifier = Modifier.width(THUMBNAIL_WIDTH.dp))
        }
        BorderedSmallButton("Remove", onClick = onRemove)
    }
}

/**
 * Captures the bounds of the owner window ([FeedbackEnvironment.window]) off the UI thread and adds
 * it to [screenshots] as JPEG; [failure] tells why when there is no window or no capture.
 */
internal fun captureWindow(
    screenshots: SnapshotStateList<FeedbackScreenshot>,
    env: FeedbackEnvironment,
    scope: CoroutineScope,
    failure: MutableState<String?>,
) {
    // The bounds are read on the caller's thread before anything launches. With no window, only
    // the failure text is set.
    val bounds = env.window()?.bounds
    if (bounds == null) {
        failure.value = "There is no window to capture."
        return
    }
    scope.launch {
        // A null capture skips JPEG encoding through ?.let, and either step returning null leaves
        // bytes null.
        val bytes = withContext(Dispatchers.IO) { captureScreen(bounds)?.let(::captureJpeg) }
        // After withContext returns, this runs back on the scope's context, so the list and
        // failure are updated there rather than on IO.
        if (bytes == null) failure.value = "The window could not be captured." else screenshots.add(FeedbackScreenshot(bytes))
    }
}
