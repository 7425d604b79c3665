package ai.zallavel.desktop.hub

import java.io.File

import javax.swing.JFileChooser

/** JVM file chooser. */
internal class HubFileChooser {
    suspend operator fun invoke(): List<File>? {
        val chooser = JFileChooser().apply {
            this.fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
            isMultiSelectionEnabled = true
        }
        // Cancel, close or a dialog error all return null rather than an empty list.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFiles.toList()
        } else null
    }
}
