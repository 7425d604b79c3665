package ai.zallavel.desktop.integrations

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** An indexer-config document held in memory as raw bytes. Files are read and
 *  written at this seam only; the model above it speaks bytes. */
internal class IndexerConfigDocument(val data: ByteArray) {

    /**
     * Save via the platform file-save dialog, which owns the name-and-location
     * chrome. The dialog blocks until closed. Null when cancelled.
     */
    fun save(title: String, defaultFileName: String? = null): File? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        if (defaultFileName != null) dialog.file = defaultFileName
        dialog.isVisible = true
        dialog.dispose()
        // Cancelling leaves directory or file null, so nothing is written.
        val directory = dialog.directory ?: return null
        val name = dialog.file ?: return null
        // writeBytes replaces any existing file, and write errors propagate to the caller.
        return File(directory, name).also { it.writeBytes(data) }
    }

    /**
     * Read failures become an empty document, which cannot be told apart from an empty file.
     */
    companion object {
        /** Reads [file] into a document; an unreadable file yields an empty one. */
        fun read(file: File): IndexerConfigDocument =
            IndexerConfigDocument(runCatching { file.readBytes() }.getOrDefault(byteArrayOf()))
    }
}
