package ai.zallavel.desktop.detail.components

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.jellyfin.JellyfinWatchNowProblem
import ai.zallavel.core.pipeline.isAboveMinimum
import ai.zallavel.core.pipeline.isComplete
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.detail.DetailActionButton
import ai.zallavel.desktop.detail.DetailActionButtonStyle
import ai.zallavel.desktop.detail.InlineNotice
import ai.zallavel.desktop.detail.InlineNoticeFallback
import ai.zallavel.desktop.detail.PlexLibraryState
import ai.zallavel.desktop.detail.LocalInlineNoticeReporter
import ai.zallavel.desktop.pipeline.PipelineUi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

private const val MS_PER_MINUTE = 60_000

/**
 * Clamped at zero when the position passes the duration. Integer division rounds down: 5,400,000 −
 * 1,830,000 = 3,570,000 ms gives 59 minutes.
 */
private val WatchProgressRecord.remainingMinutes: Int
    get() = maxOf(0, durationMs - positionMs) / MS_PER_MINUTE

private val WatchProgressRecord.episodeLabelOrNull: String?
    get() {
        val seasonNumber = seasonNumber ?: return null
        val episodeNumber = episodeNumber ?: return null
        return EpisodeLabel.display(seasonNumber, episodeNumber)
    }

private fun remainingTimeString(minutes: Int): String =
    TMDBText.runtimeString(minutes) + " left"

private val openFailedNotice: InlineNotice
    get() = InlineNotice(
        title = "Can't Open in Plex",
        message = "Couldn't connect to the Plex server. Make sure the computer running ZallaVel has Plex connected."
    )

/**
 * A "Watch Now" button for in-library movies and TV series.
 * Opens the title in Jellyfin when a Jellyfin server is active, otherwise in the
 * Plex app via deep link.
 *
 * Shows a resume label when the user has in-progress playback based on cached
 * watch progress records. Otherwise shows "Watch Now".
 *
 * @param plexState The current Plex state for this title
 * @param inlineNote Optional state that receives the message when the Jellyfin server has no user
 * @param modifier Optional modifier
 */
@Composable
fun PlexWatchNowButton(
    plexState: PlexLibraryState,
    title: String,
    inlineNote: MutableState<String?>? = null,
    inlineCoach: MutableState<PlexWatchNowCoachPrompt?>? = null,
    modifier: Modifier = Modifier
) {
    var pendingJellyfinOpenFailure by remember { mutableStateOf<String?>(null) }
    var isOpeningJellyfin by remember { mutableStateOf(false) }
    val reportNotice = LocalInlineNoticeReporter.current
    val localNotice = remember { mutableStateOf<InlineNotice?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val canDeepLink = plexState.canDeepLink

    // Falls back to the local notice when no reporter is provided
    fun report(notice: InlineNotice) {
        // With no reporter, the notice goes to localNotice, which InlineNoticeFallback displays.
        reportNotice?.invoke(notice) ?: run {
            localNotice.value = notice
        }
    }

    // Observe watch progress for resume label
    val watchProgress = PipelineUi.watchProgressCache.recordsFlow.collectAsState()
    val tmdbId = plexState.tmdbId
    // Keyed on the emitted records so the cache is re-read whenever they change. Only records
    // above the minimum and not complete yield a resume label.
    val resumeRecord = remember(watchProgress.value, tmdbId) {
        PipelineUi.watchProgressCache.record(tmdbId)
            ?.takeIf { it.isAboveMinimum && !it.isComplete }
    }

    val resumeLabel = resumeRecord?.let { rec ->
        if (plexState.isMovie) {
            "Resume ${remainingTimeString(rec.remainingMinutes)}"
        } else {
            // A series record without both season and episode numbers falls back to "Watch Now".
            rec.episodeLabelOrNull?.let { ep -> "Resume $ep" } ?: "Watch Now"
        }
    } ?: "Watch Now"

    // Failures are passed through state so the notice is raised from this effect. Resetting the
    // key to null lets the same message trigger again on a later click. The reset restarts the
    // effect, which then returns at once. A null result from open() means success and reports
    // nothing.
    LaunchedEffect(pendingJellyfinOpenFailure) {
        val failureText = pendingJellyfinOpenFailure ?: return@LaunchedEffect
        pendingJellyfinOpenFailure = null
        report(
            InlineNotice(
                title = "Can't Open in Jellyfin",
                message = failureText
            )
        )
    }

    // The state, the remembered values and the effect above come before this return. A Jellyfin
    // failure that lands after the button is hidden is therefore still reported.
    if (!plexState.isInLibrary || !canDeepLink) {
        return
    }

    InlineNoticeFallback(notice = localNotice) {
        Box(
            modifier = modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !isOpeningJellyfin,
                onClick = {
                    if (PipelineUi.settings.isDemoMode) {
                        report(
                            InlineNotice(
                                title = "Demo Mode",
                                message = "In demo mode, there is no real media to watch. This is sample content for demonstration purposes."
                            )
                        )
                        return@clickable
                    }

                    if (plexState.activeJellyfin != null) {
                        // Clicks stay disabled until the launched open() finishes, so repeated
                        // taps can't start overlapping opens.
                        isOpeningJellyfin = true
                        // Clears any note left by an earlier attempt.
                        inlineNote?.value = null
                        // Read before launch so the coroutine uses the title shown at click time.
                        val jellyfinTmdbId = plexState.tmdbId
                        val isMovie = plexState.isMovie
                        coroutineScope.launch {
                            val watchNowProblem = PipelineUi.jellyfinWatchNowLauncher.open(
                                jellyfinTmdbId,
                                isMovie,
                                title
                            )
                            // The missing-user case goes to inlineNote only when the caller
                            // supplied one. Otherwise it is shown as an ordinary notice like any
                            // other problem.
                            if (watchNowProblem == JellyfinWatchNowProblem.NoJellyfinUser && inlineNote != null) {
                                inlineNote.value = watchNowProblem.message
                            } else {
                                pendingJellyfinOpenFailure = watchNowProblem?.message
                            }
                            isOpeningJellyfin = false
                        }
                        return@clickable
                    }

                    if (!PlexWatchNowCoachTracker.hasCompletedCoaching) {
                        report(
                            InlineNotice(
                                title = "Before Plex opens",
                                message =
                                    "Watch Now opens this title in Plex. Plex sometimes shows an error " +
                                        "on the first sign-in; enter your details again and it goes " +
                                        "through. Then press Play on the title's page.",
                                "Continue to Plex" to {
                                    // Both choices mark coaching done, so the prompt appears once.
                                    // Only "Continue to Plex" goes on to open the title.
                                    PlexWatchNowCoachTracker.markCompleted()
                                    openPlexContentMacOS(plexState, ::report)
                                },
                                {
                                    PlexWatchNowCoachTracker.markCompleted()
                                }
                            )
                        )
                    } else {
                        openPlexContentMacOS(plexState, ::report)
                    }
                }
            )
        ) {
            DetailActionButton(
                icon = "play.fill",
                title = resumeLabel,
                style = DetailActionButtonStyle.plexWatch
            )
        }
    }
}

/**
 * Opens the title in the Plex app via its deep link, using the server's machine id
 * and the title's rating key. Reports a notice when that isn't possible.
 */
private fun openPlexContentMacOS(
    plexState: PlexLibraryState,
    report: (InlineNotice) -> Unit
) {
    val serverInfo = PipelineUi.plexTokenSync.pullServerInfo()
    val ratingKey = plexState.ratingKey

    // Either value missing makes the deep link impossible. Both cases show the same notice.
    if (serverInfo == null || ratingKey == null) {
        AppLogger.warning("[PlexDeepLink] No server info or ratingKey; cannot open Plex")
        report(openFailedNotice)
        return
    }

    val opened = PipelineUi.plexDeepLink.openInPlex(
        ratingKey,
        plexState.plexContentType,
        serverInfo.machineId
    )
    // A refused open is logged with its rating key and reported with the same notice as missing
    // server info.
    if (!opened) {
        AppLogger.warning("[PlexDeepLink] openInPlex refused for ratingKey $ratingKey")
        report(openFailedNotice)
    }
}
