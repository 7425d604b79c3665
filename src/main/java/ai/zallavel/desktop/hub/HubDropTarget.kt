package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData

import java.io.File
import java.net.URI

/**
 * Window-level OS file-drop target. Tracks the drag-hover state on the coordinator and hands
 * dropped files to it.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class HubDropTarget(private val coordinator: RenamerCoordinator) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) {
        coordinator.isDragTargeted.value = true
    }

    override fun onExited(event: DragAndDropEvent) {
        coordinator.isDragTargeted.value = false
    }

    /**
     * Also cleared here for drags that end without a matching onExited.
     */
    override fun onEnded(event: DragAndDropEvent) {
        coordinator.isDragTargeted.value = false
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Cleared before any early return so the hover state resets even when the drop is
        // rejected.
        coordinator.isDragTargeted.value = false
        val data = event.dragData()
        if (data !is DragData.FilesList) return false
        val files = data.readFiles().mapNotNull {
            // Each entry is a file URI string; unparsable entries are skipped.
            runCatching { File(URI(it)) }.getOrNull()
        }
        // Rejects the drop when no entry parsed, rather than passing an empty list on.
        if (files.isEmpty()) return false
        return coordinator.handleDrop(files)
    }
}
