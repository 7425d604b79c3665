package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.pipeline.watchlist.refreshPlexLibraryIndex
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private val POLL_INTERVAL_MS: Long = 5_000L

private fun cancelPolling(jobs: PlexPinJobs) {
    jobs.poll?.cancel()
    jobs.poll = null
    jobs.countdown?.cancel()
    jobs.countdown = null
}

// Ticks the PIN lifetime down once per second and expires the PIN when it reaches zero.
private fun startCountdown(
    jobs: PlexPinJobs,
    scope: CoroutineScope,
    isAuthenticating: MutableState<Boolean>,
    authError: MutableState<String?>,
    secondsRemaining: MutableIntState,
    pinCode: MutableState<String?>,
) {
    // Cancelling any previous countdown first keeps two loops from each subtracting a second per
    // tick.
    jobs.countdown?.cancel()
    jobs.countdown = scope.launch {
        while (isActive && secondsRemaining.intValue > 0) {
            delay(1000)
            secondsRemaining.intValue -= 1
        }
        // The isActive check keeps a cancelled countdown, such as after a successful sign-in, from
        // reporting the PIN as expired.
        if (isActive && secondsRemaining.intValue <= 0) {
            cancelPolling(jobs)
            pinCode.value = null
            isAuthenticating.value = false
            authError.value = "PIN expired. Please try again."
        }
    }
}

private fun startPolling(
    jobs: PlexPinJobs,
    scope: CoroutineScope,
    plex: PlexService,
    isAuthenticating: MutableState<Boolean>,
    secondsRemaining: MutableIntState,
    pinCode: MutableState<String?>,
    pinId: Int,
) {
    // Only one poll loop may run; a restart replaces the old one.
    jobs.poll?.cancel()
    jobs.poll = scope.launch {
        // Polling ends once the countdown hits zero. The first check comes one interval after
        // start, so a 60 s PIN gets about 12 checks.
        while (isActive && secondsRemaining.intValue > 0) {
            delay(POLL_INTERVAL_MS)
            try {
                if (plex.checkAuthentication(pinId)) {
                    isAuthenticating.value = false
                    pinCode.value = null
                    // This also cancels the countdown, so the expiry message cannot appear after a
                    // successful sign-in.
                    cancelPolling(jobs)
                    refreshPlexLibraryIndex(PipelineGraph.watchlist)
                    return@launch
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Network or server errors are not fatal; the next interval retries.
                AppLogger.debug("Plex polling attempt failed: ${error.localizedDescriptionText()}")
            }
        }
    }
}

@Composable
private fun PlexInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Mac.colors
    val buttons = @Composable {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            MacButton("Cancel", variant = MacButtonVariant.Secondary, onClick = onCancel)
            MacButton(confirmTitle, variant = MacButtonVariant.Destructive, onClick = onConfirm)
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.base),
    ) {
        // Below 400 dp the message sits above the buttons instead of beside them.
        val stacked = maxWidth < 400.dp
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                MacText(message, style = MacTextStyle.Subheadline, color = colors.textSecondary)
                buttons()
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacText(message, style = MacTextStyle.Subheadline, color = colors.textSecondary)
                // Pushes the buttons to the trailing edge.
                Spacer(Modifier.weight(1f))
                buttons()
            }
        }
    }
}
