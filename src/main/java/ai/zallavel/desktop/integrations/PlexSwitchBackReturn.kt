package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.localizedDescriptionText
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun plexSwitchBackReturn(
    media: MediaServices,
    config: JellyfinConfig,
    switchBackError: MutableState<String?>,
    switchingBack: MutableState<Boolean>,
) {
    // Cancellation is rethrown so the coroutine stops normally instead of showing as a switch-back
    // error.
    try { media.jellyfinSwitch.returnToPlex(config, media.jellyfinLibrary) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { switchBackError.value = e.localizedDescriptionText() }
    // Cleared after success or failure alike, but skipped when the coroutine is cancelled.
    switchingBack.value = false
}
