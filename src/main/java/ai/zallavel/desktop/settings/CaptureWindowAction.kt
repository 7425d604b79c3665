package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackScreenshot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/**
 * The capture-window action: each invocation captures the window into the screenshot list.
 */
internal fun captureWindowAction(
    screenshots: SnapshotStateList<FeedbackScreenshot>,
    env: FeedbackEnvironment,
    scope: CoroutineScope,
    failure: MutableState<String?>,
): () -> Unit {
    // Nothing is captured when this is built; each call of the returned lambda starts its own
    // capture.
    return {
        captureWindow(screenshots, env, scope, failure)
    }
}
