package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.FolderPicker
import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser

/** Swing JFileChooser on Desktop; marshals the modal dialog onto the Swing event thread. */
object DesktopFolderPicker : FolderPicker {
    /** Single-folder pick; null when the dialog is cancelled. */
    fun chooseFolder(prompt: String): String? = onEventThread { show(prompt = prompt, multiple = false).firstOrNull() }

    override fun chooseFolders(prompt: String): List<String> = onEventThread { show(prompt = prompt, multiple = true) }

    private fun <T> onEventThread(block: () -> T): T {
        // invokeAndWait throws when called on the event thread itself, so the block runs directly
        // there.
        if (EventQueue.isDispatchThread()) return block()
        var result: Result<T>? = null
        // Catching inside the event-thread call lets getOrThrow rethrow the block's own exception
        // here, not the wrapper invokeAndWait adds.
        EventQueue.invokeAndWait { result = runCatching { block() } }
        return result!!.getOrThrow()
    }

    private fun show(prompt: String, multiple: Boolean): List<String> {
        val chooser =
            JFileChooser().apply {
                dialogTitle = prompt
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                isMultiSelectionEnabled = multiple
            }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
        val files = chooser.selectedFiles.toList()
        val selected =
            if (multiple && files.isNotEmpty()) {
                files
            } else {
                listOfNotNull(chooser.selectedFile)
            }
        return selected.map { it.absolutePath }
    }
}
