package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexService

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the state and shared PlexPinJobs that requestPlexCode needs, so a code request can be
 * passed as a plain () -> Unit. Each invocation forwards the same held state objects unchanged.
 */
internal class PlexRequestCodeAction(
    private val scope: CoroutineScope,
    private val authError: MutableState<String?>,
    private val plex: PlexService,
    private val isAuthenticating: MutableState<Boolean>,
    private val isRequestingCode: MutableState<Boolean>,
    private val pinCode: MutableState<String?>,
    private val secondsRemaining: MutableIntState,
    private val jobs: PlexPinJobs,
) : () -> Unit {
    override fun invoke() {
        requestPlexCode(
            scope = scope,
            authError = authError,
            plex = plex,
            isAuthenticating = isAuthenticating,
            isRequestingCode = isRequestingCode,
            pinCode = pinCode,
            secondsRemaining = secondsRemaining,
            jobs = jobs,
        )
    }
}
