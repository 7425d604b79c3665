package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.NSWorkspaceSeam

import java.io.File

/** Reveal-in-viewer seam for History. */
internal class HubHistorySeam(
    private val hub: HubGraph,
) : NSWorkspaceSeam {
    override fun activateFileViewerSelecting(files: List<File>) {
        // Uses the injected hub, unlike [HubRevealer], which calls HubGraph.reveal statically.
        hub.reveal(files)
    }
}
