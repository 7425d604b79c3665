package ai.zallavel.desktop.household

import androidx.compose.runtime.MutableState

/**
 * Forwards each call to report with this pane's three held states; text and failed go unchanged.
 */
private class MemberServerAccessReportB(
    private val messageDelegate: MutableState<String?>,
    private val failedDelegate: MutableState<Boolean>,
    private val workingDelegate: MutableState<Boolean>,
) : (String, Boolean) -> Unit {
    /**
     * Both arguments reach report as given; this class adds no handling of its own.
     */
    override fun invoke(text: String, failed: Boolean) {
    report(messageDelegate, failedDelegate, workingDelegate, text, failed)
}
}
