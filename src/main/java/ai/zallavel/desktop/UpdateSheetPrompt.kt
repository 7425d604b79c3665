package ai.zallavel.desktop

import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet
import ai.zallavel.desktop.update.UpdateFeed
import ai.zallavel.desktop.update.Updates

import androidx.compose.runtime.State

internal class UpdateSheetPrompt(
    private val canShow: Boolean,
    private val shell: ShellModel,
    private val prompt: State<UpdateFeed?>,
) {
    /**
     * The reminder takes priority over the result sheet. Both need canShow, and shell.sheet is
     * never cleared here.
     */
    suspend operator fun invoke() {
        if (prompt.value != null && canShow) {
            shell.sheet = ShellSheet.UpdateReminder
        } else if (Updates.result != null && canShow) {
            shell.sheet = ShellSheet.UpdateResult
        }
    }
}
