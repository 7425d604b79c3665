package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
                            lines = report.summary.split("\n").filter { it.isNotEmpty() },
                            title = "Ready to switch",
                            subtitle = "Nothing changes for the household until you switch",
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The remember is keyed on `current`, so a new report gets a new click
                            // handler. The handler is handed the phase state itself, so it reads and
                            // moves the phase when it is clicked, not when it is built.
                            SolidButton(
                                label = "Switch Now",
                                onClick = remember(scope, connection, media, current) {
                                    { switchNowAction(current, scope, phaseState = phaseState, media = media, connection = connection) }
                                },
                                kind = SolidButtonKind.Prominent,
                                size = SolidButtonSize.Compact,
                            )
                            // After this, the panel renders nothing unless the parent is also
                            // confirming.
                            IntegrationPlainButton(label = "Not Now", onClick = { phase = SwitchPhase.Idle })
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
            // The action gets the phase state itself, so it sees the phase at click time rather
            // than the phase captured now, and can move it to Preparing and Prepared.
            val onPrepare = remember(scope, connection, media, onConfirmingChange) {
                { prepareAction(onConfirmingChange, connection, scope, phaseState = phaseState, media = media) }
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
