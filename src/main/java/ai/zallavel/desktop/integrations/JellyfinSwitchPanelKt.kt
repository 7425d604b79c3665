package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinSwitchReport
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun JellyfinSwitchPanel(
    connection: JellyfinConnection,
    media: MediaServices,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf<SwitchPhase>(SwitchPhase.Idle) }

    // Reads the Jellyfin side and builds a report; nothing is changed yet.
    fun prepare() {
        // Set before launching so the Prepare button leaves the screen at once and a second click
        // cannot start another read.
        phase = SwitchPhase.Preparing
        // Read once, before the coroutine starts, so the whole read uses the config as it was at
        // click time.
        val config = connection.config
        scope.launch {
            phase =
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
                    // this panel leaves composition and its scope is cancelled. That case is
                    // handed to this call before any Failed state is built.
                    e.jellyfinRethrowIfCancelled()
                    SwitchPhase.Failed(
                        "Jellyfin could not be read, so nothing was changed: " + e.jellyfinDescribed
                    )
                }
        }
    }

    fun switchNow(report: JellyfinSwitchReport) {
        // Set synchronously so the Switch button is replaced right away and makeActive runs once
        // per click.
        phase = SwitchPhase.Switching
        scope.launch {
            phase =
                try {
                    media.jellyfinSwitch.makeActive(connection.config, report)
                    // On success the panel falls back to Idle, which shows the Prepare button
                    // again.
                    SwitchPhase.Idle
                } catch (e: Exception) {
                    // Like prepare: cancellation goes through this call before anything is
                    // reported as a failed switch.
                    e.jellyfinRethrowIfCancelled()
                    SwitchPhase.Failed("The household is still on Plex: " + e.jellyfinDescribed)
                }
        }
    }

    Column(modifier) {
        // Copied into a local val so the smart casts to Prepared and Failed work on the delegated
        // state.
        when (val current = phase) {
            is SwitchPhase.Prepared ->
                JellyfinPrepared(current.report, onSwitch = { switchNow(current.report) })
            is SwitchPhase.Failed ->
                Text(current.message, color = LocusTokens.Palette.Warning, fontSize = 12.sp)
            SwitchPhase.Preparing ->
                Text("Reading Jellyfin…", color = LocusTokens.Palette.TextSecondary, fontSize = 13.sp)
            SwitchPhase.Switching ->
                Text("Switching…", color = LocusTokens.Palette.TextSecondary, fontSize = 13.sp)
            else ->
                Button(
                    onClick = { prepare() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Prepare the switch to Jellyfin", fontSize = 14.sp) }
        }
    }
}

/**
 * The pre-consent summary.
 */
@Composable
private fun JellyfinPrepared(
    report: JellyfinSwitchReport,
    onSwitch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val line = when {
        // Only the notation noun is singular or plural; the file count always reads "file(s)". For
        // example, 0 notations gives "Copied 0 Plex notations (…)".
        report.notationsCopied == 1 ->
            "Copied 1 Plex notation (${report.artifactsCopied} file(s), " +
                humanBytes(report.bytesHashed) + " verified)."
        else ->
            "Copied ${report.notationsCopied} Plex notations " +
                "(${report.artifactsCopied} file(s), ${humanBytes(report.bytesHashed)} verified)."
    }
    Column(modifier) {
        Text(line, color = LocusTokens.Palette.TextSecondary, fontSize = 13.sp)
        // One warning line per skipped path; an empty list adds nothing.
        report.skippedUnsafe.forEach { skipped ->
            Text(
                "Skipped an unsafe artifact path on the Plex side: $skipped",
                color = LocusTokens.Palette.Warning,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = onSwitch,
            modifier =
                Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
                    contentDescription = "Switch this household to Jellyfin"
                },
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = LocusTokens.Palette.Accent,
                    disabledContainerColor = LocusTokens.Palette.SurfaceRaised,
                    contentColor = Color.Black,
                ),
        ) { Text("Switch this household to Jellyfin", fontSize = 14.sp) }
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
    // Merged so a screen reader reads the icon and text as one item.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it carries the meaning.
        Icon(glyph, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text(text, style = style, color = color)
    }
}

// ── Disclosure ───────────────────────────

/**
 * The "What this talks to" disclosure; the arrow turns as it opens.
 */
@Composable
private fun IntegrationDetailsDisclosure(
    body: String,
    modifier: Modifier = Modifier,
) {
    var isExpanded by remember { mutableStateOf(false) }
    // 0° leaves "›" pointing right; 90° turns it to point down while open, animated between the
    // two.
    val turn by animateFloatAsState(targetValue = if (isExpanded) 90f else 0f)
    Column(modifier = modifier) {
        // Read once, so the click toggle, the state description and the body all use the same
        // value in this composition.
        val open = isExpanded
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "What this talks to",
                    ) {
                        isExpanded = !open
                    }
                    .semantics {
                        stateDescription = if (open) "Expanded" else "Collapsed"
                    },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "›",
                modifier = Modifier.rotate(turn),
                color = LocusTokens.Palette.TextSecondary,
                fontSize = 16.sp,
            )
            Spacer(Modifier.size(6.dp))
            Text(
                "What this talks to",
                color = LocusTokens.Palette.TextSecondary,
                fontSize = 13.sp,
            )
        }
        if (open) {
            Text(
                body,
                modifier = Modifier.padding(top = 4.dp),
                color = LocusTokens.Palette.TextTertiary,
                fontSize = 12.sp,
            )
        }
    }
}
