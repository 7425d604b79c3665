package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import ai.zallavel.core.media.jellyfin.SwitchHighlight
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val SWITCH_QUESTION =
    "Make Jellyfin the household\u2019s media server? ZallaVel copies what you watched and where you stopped into Jellyfin, and shows you the result before anything switches. Plex keeps running, and nothing in it changes."

/**
 * A message-less exception falls back to toString(), which gives its class name, so the result is
 * never null.
 */
val Throwable.jellyfinDescribed: String get() = message ?: toString()

// A user cancel is control flow, not a failure — re-thrown rather than handled.
fun jellyfinRethrowIfCancelled(e: Throwable) {
    // Coroutine cancellation also matches here, because kotlinx.coroutines' CancellationException
    // is an alias of this class.
    if (e is CancellationException) {
        throw e
    }
}

@Composable
fun JellyfinLabel(
    text: String,
    glyph: ImageVector,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        // Glyph and text are read as one accessibility node.
        modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph is sized to the font size's number, read as dp, so 13.sp text gets a 13.dp
        // glyph.
        MacGlyph(glyph, Dp(style.fontSize.value), color)
        Text(text, color = color, style = style)
    }
}

// Collapsible integration details row: a chevron and label that toggle a list of lines below them.
// Until the user toggles it, the open state follows the `expanded` argument.
@Composable
fun IntegrationDetailsDisclosure(
    label: String,
    lines: List<String>,
    expanded: Boolean = false,
) {
    val colors = Mac.colors
    // Null means the user has not toggled yet. After the first click this local value wins, and
    // later changes to `expanded` are ignored.
    var isExpanded by remember { mutableStateOf<Boolean?>(null) }
    val open = isExpanded ?: expanded
    // Turns the right chevron 90 degrees to point down when open, over 150 ms.
    val turn by animateFloatAsState(
        targetValue = if (open) 90f else 0f,
        animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
        label = "disclosure",
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        val interaction = remember { MutableInteractionSource() }
        // Keyed on open so the lambda always flips the current state; unkeyed, it would keep the
        // first captured value and set the same result on every click.
        val toggle = remember(open) {
            {
                isExpanded = !open
            }
        }
        val disclosureModifier = Modifier
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = toggle,
            )
            .semantics(mergeDescendants = true) {
                stateDescription = if (open) "Expanded" else "Collapsed"
            }
        Row(
            modifier = disclosureModifier,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                glyph = MacGlyphs.chevronRight,
                size = MacTokens.IconSize.xs,
                tint = colors.secondaryText,
                modifier = Modifier.rotate(turn),
            )
            Text(
                text = label,
                style = MacType.captionSemibold,
                color = colors.secondaryText,
            )
        }
        if (open) {
            // Lines sit outside the clickable row, so selecting text to copy never toggles the
            // disclosure.
            SelectionContainer {
                Column {
                    lines.forEach { line ->
                        Text(
                            text = line,
                            color = colors.secondaryText,
                        )
                    }
                }
            }
        }
    }
}

// Lists switch highlights, each with its status icon, title and optional detail,
// followed by a disclosure of details.
@Composable
fun SwitchHighlightList(
    highlights: List<SwitchHighlight>,
    details: List<String>,
    title: String? = null,
    subtitle: String? = null,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // The subtitle is shown only together with a title. A subtitle passed without a title is
        // ignored.
        if (title != null) IntegrationIdentBlock(title, subtitle)

        highlights.forEach { highlight ->
            val isSuccess = highlight.tone == SwitchHighlight.Tone.DONE
            Row(
                // Read icon, title and detail of a highlight as one element.
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                IntegrationLeadIcon(
                    if (isSuccess) IntegrationGlyphs.checkmarkCircleFill else MacGlyphs.exclamationTriangleFill,
                    if (isSuccess) IntegrationLeadIconStyle.Success else IntegrationLeadIconStyle.Warning,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    Text(
                        text = highlight.title,
                        color = colors.primaryText,
                        style = MacType.subheadlineSemibold,
                    )
                    // A null detail leaves the title as the only line.
                    highlight.detail?.let { detailText ->
                        Text(
                            text = detailText,
                            color = colors.secondaryText,
                            style = MacType.caption,
                        )
                    }
                }
            }
        }

        // With no detail lines the disclosure is left out entirely. With no highlights either, the
        // card holds only the optional title block.
        if (details.isNotEmpty()) {
            IntegrationDetailsDisclosure(label = "Details", lines = details)
        }
    }
}

// Inline confirmation panel: a card with a clipped rounded background and padding around its content.
@Composable
fun JellyfinInlineConfirmation(
    message: String,
    confirmTitle: String,
    destructive: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    val colors = Mac.colors
    // Clip comes before background so the fill is rounded; padding comes after so content sits
    // inside the fill.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md)
    ) {
        JellyfinInlineConfirmationContent(message, colors, onCancel, confirmTitle, onConfirm, destructive)
    }
}

@Composable
internal fun JellyfinSwitchPanel(
    media: MediaServices,
    connection: JellyfinConnection,
    /** true while the parent shows the inline confirmation. */
    confirming: Boolean,
    onConfirmingChange: (Boolean) -> Unit,
    /** A report prepared earlier; when given, the panel starts at its Prepared phase. */
    prepared: JellyfinSwitchReport? = null,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()

    // Starts at Prepared when a report was handed in, otherwise Idle.
    val phaseState = remember {
        // The remember has no key, so `prepared` only sets the first phase. A different report
        // passed in later does not reset the panel.
        mutableStateOf<SwitchPhase>(prepared?.let(SwitchPhase::Prepared) ?: SwitchPhase.Idle)
    }
    var phase by phaseState

    val text = MacType.callout

    // Returning here renders nothing. The state above is created before this return, so the phase
    // survives recompositions in which the panel is hidden.
    if (phase == SwitchPhase.Idle && !confirming) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        if (phase != SwitchPhase.Idle) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                when (val current = phase) {
                    // The outer check keeps Idle from reaching this branch. It is listed so the
                    // `when` stays exhaustive.
                    SwitchPhase.Idle -> Unit

                    SwitchPhase.Preparing -> Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IntegrationSpinner()
                        Text(
                            "Reading Plex and Jellyfin, fixing titles Jellyfin matched wrongly, and copying what you watched and where you stopped",
                            color = colors.primaryText, style = text,
                        )
                    }

                    is SwitchPhase.Prepared -> {
                        val report = current.report
                        // The summary is shown one non-empty line at a time beneath the highlights.
                        SwitchHighlightList(
                            highlights = report.highlights,
                            details = report.summary.split("\n").filter { it.isNotEmpty() },
                            title = "Ready to switch",
                            subtitle = "Nothing changes for the household until you switch",
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The remember is keyed on `current`, so a new report gets a new click
                            // handler.
                            SolidButton(
                                label = "Switch Now",
                                onClick = remember(scope, connection, media, current) {
                                    { confirmSwitchAlt(current, scope, phaseState, media, connection) }
                                },
                                kind = SolidButtonKind.Prominent,
                                size = SolidButtonSize.Compact,
                            )
                            // After this, the panel renders nothing unless the parent is also
                            // confirming.
                            IntegrationPlainButton(title = "Not Now", onClick = { phase = SwitchPhase.Idle })
                        }
                    }

                    SwitchPhase.Switching -> Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IntegrationSpinner()
                        Text("Switching the household to Jellyfin", color = colors.primaryText, style = text)
                    }

                    is SwitchPhase.Failed -> JellyfinLabel(current.message, JellyfinGlyphs.xmarkOctagon, text, colors.errorText)
                }
            }
        }

        // This can appear together with a non-Idle phase body. The phase body comes first.
        if (confirming) {
            // Shown beneath the phase body while the parent is confirming.
            val confirmationMessage =
                "Make Jellyfin the household’s media server? ZallaVel copies what you watched and where you stopped into Jellyfin, and shows you the result before anything switches. Plex keeps running, and nothing in it changes."
            // The key keeps the same handler across recompositions until the parent passes a
            // different callback.
            val onCancel = remember(onConfirmingChange) { { onConfirmingChange(false) } }
            val onPrepare = remember(scope, connection, media, onConfirmingChange) {
                { prepareAndCloseAlt(onConfirmingChange, connection, scope, phaseState, media) }
            }
            JellyfinInlineConfirmation(
                confirmationMessage,
                "Prepare",
                false,
                onCancel,
                onPrepare,
            )
        }
    }
}

// Private composable helpers: the text list inside the integration details disclosure,
// an empty semantics hook, and the inline confirmation row with its cancel and confirm buttons.

@Composable
private fun IntegrationDetailsDisclosureLines(lines: List<String>, colors: MacPalette) {
    // An empty list produces a Column with no children. Lines are shown in the order given, with
    // no trimming or deduplication.
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        lines.forEach { line ->
            Text(
                text = line,
                modifier = Modifier.fillMaxWidth(),
                color = colors.secondaryText,
                style = MacType.caption
            )
        }
    }
}

/**
 * Returns Unit without setting any property, so a semantics block that calls it leaves the node's
 * semantics unchanged.
 */
private fun SemanticsPropertyReceiver.SwitchHighlightListSemantics() = Unit

@Composable
private fun JellyfinInlineConfirmationRow(
    onCancel: () -> Unit,
    confirmTitle: String,
    onConfirm: () -> Unit,
    destructive: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        IntegrationPlainButton(onClick = onCancel, title = "Cancel")
        // The confirm button always follows Cancel in the row. When destructive is true it uses
        // the Destructive style, and otherwise Prominent.
        SolidButton(
            label = confirmTitle,
            onClick = onConfirm,
            kind = if (destructive) SolidButtonKind.Destructive else SolidButtonKind.Prominent,
            size = SolidButtonSize.Compact
        )
    }
}

// Lays out the confirmation message and its buttons in a row when the available width allows,
// and in a column otherwise.
@Composable
private fun BoxWithConstraintsScope.JellyfinInlineConfirmationContent(
    message: String,
    colors: MacPalette,
    onCancel: () -> Unit,
    confirmTitle: String,
    onConfirm: () -> Unit,
    destructive: Boolean,
) {
    // Shared by both layouts so the stacked and inline forms always show the same buttons.
    val buttons = @Composable {
        JellyfinInlineConfirmationRow(
            onCancel = onCancel,
            confirmTitle = confirmTitle,
            onConfirm = onConfirm,
            destructive = destructive,
        )
    }
    // Reserves d280 for the message, matching its minimum width in the row, and another d280 for
    // the buttons and spacing.
    val minimumInlineWidth = MacTokens.Dimension.d280 + MacTokens.Dimension.d280

    if (maxWidth >= minimumInlineWidth) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the message the width left after the buttons, and the minimum keeps it
            // from narrowing below d280.
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = MacTokens.Dimension.d280),
            )
            buttons()
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Takes the free width so the buttons sit at the end edge.
                Spacer(Modifier.weight(1f))
                buttons()
            }
        }
    }
}

// Runs the switch with the report from the prepared phase.
private fun confirmSwitchAlt(
    current: SwitchPhase,
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
    connection: JellyfinConnection,
) {
          // current must be SwitchPhase.Prepared; any other phase makes the cast throw
          // ClassCastException, so the switch never starts.
          switchNow(scope, phase, media, connection, (current as SwitchPhase.Prepared).report)
        }

// Starts preparing the switch and closes the confirmation.
private fun prepareAndCloseAlt(
    onConfirmingChange: (Boolean) -> Unit,
    connection: JellyfinConnection,
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
) {
          prepare(connection, scope, phase, media)
          onConfirmingChange(false)
        }

/** Reads the Jellyfin side and builds a report into [phase]; nothing is changed yet. */
private fun prepare(
    connection: JellyfinConnection,
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
) {
    // Set before launching so the Prepare button leaves the screen at once and a second click
    // cannot start another read.
    phase.value = SwitchPhase.Preparing
    // Read once, before the coroutine starts, so the whole read uses the config as it was at
    // click time.
    val config = connection.config
    scope.launch {
        phase.value =
            try {
                val client =
                    JellyfinClient(
                        config.baseUrl,
                        config.serverId,
                        media.mediaHttp,
                        media.jellyfinKeychain,
                    )
                SwitchPhase.Prepared(media.jellyfinSwitch.prepare(config, connection.userId, client))
            } catch (e: Exception) {
                // Catching Exception also catches coroutine cancellation, which happens when
                // the panel leaves composition and its scope is cancelled. That case is
                // handed to this call before any Failed state is built.
                jellyfinRethrowIfCancelled(e)
                SwitchPhase.Failed(
                    "Jellyfin could not be read, so nothing was changed: " + e.jellyfinDescribed
                )
            }
    }
}

/** Makes Jellyfin the household's media server with the prepared [report]. */
private fun switchNow(
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
    connection: JellyfinConnection,
    report: JellyfinSwitchReport,
) {
    // Set synchronously so the Switch button is replaced right away and makeActive runs once
    // per click.
    phase.value = SwitchPhase.Switching
    scope.launch {
        phase.value =
            try {
                media.jellyfinSwitch.makeActive(connection.config, report)
                // On success the panel falls back to Idle.
                SwitchPhase.Idle
            } catch (e: Exception) {
                // Like prepare: cancellation goes through this call before anything is
                // reported as a failed switch.
                jellyfinRethrowIfCancelled(e)
                SwitchPhase.Failed("The household is still on Plex: " + e.jellyfinDescribed)
            }
    }
}
