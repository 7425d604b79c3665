package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamePasteboard

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** System clipboard. */
class HubPasteboard : RenamePasteboard {
    override fun setString(string: String) {
        // A null owner means no callback when other content replaces this string.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(string), null)
    }
}
