package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.plex.PlexService
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Invokes requestPin with all the sign-in state and the PlexService it needs.
internal class OnboardingPlexRequestPin(
    private val scope: CoroutineScope,
    private val requesting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val plex: PlexService,
    private val pinCode: MutableState<String?>,
    private val onClipboard: MutableState<Boolean>,
    private val copied: MutableState<Boolean>,
    private val secondsRemaining: MutableIntState,
    private val jobs: OnboardingPlexJobs,
    private val onSignedIn: () -> Unit,
) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be handed straight to a button or retry callback; every
     * call runs requestPin with the same captured state objects.
     */
    override fun invoke() = requestPin(
        scope, requesting, error, plex, pinCode, onClipboard,
        copied, secondsRemaining, jobs, onSignedIn,
    )
}
