package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ImportPicker

import java.io.File

/** Import picker that delegates to [HubGraph.chooseFiles]. */
class HubImportPicker : ImportPicker {
    /**
     * Passes the chooser's result through unchanged, including null.
     */
    override suspend fun pick(): List<File>? = HubGraph.chooseFiles()
}
