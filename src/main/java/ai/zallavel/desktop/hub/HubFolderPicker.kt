package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.FolderAccessPicker

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Folder picker over JVM Swing, shown on the main dispatcher. */
class HubFolderPicker : FolderAccessPicker {
    override suspend fun chooseFolder(message: String, prompt: String, directory: File?): File? {
        // The Swing dialog blocks until closed, so it is built and shown on the main dispatcher.
        return withContext(Dispatchers.Main) {
            // A null directory starts at the chooser's default location.
            val chooser = javax.swing.JFileChooser(directory).apply {
                dialogTitle = message
                approveButtonText = prompt
                fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
            }
            // Cancel or close returns null.
            if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
                chooser.selectedFile
            } else null
        }
    }
}
