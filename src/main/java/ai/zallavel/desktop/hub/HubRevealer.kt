package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.FileRevealer

import java.io.File

/** Reveal-in-file-viewer seam. */
class HubRevealer : FileRevealer {
    override fun activateFileViewerSelecting(files: List<File>) {
        // Calls HubGraph directly, so no hub instance needs injecting.
        HubGraph.reveal(files)
    }
}
