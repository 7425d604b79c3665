package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.UrlOpener
import java.awt.Desktop
import java.net.URI

/** Opens URLs in the system's default browser via AWT. */
object SystemUrlOpener : UrlOpener {
    override fun open(url: String): Boolean = try {
        Desktop.getDesktop().browse(URI(url))
        true
    } catch (t: Throwable) {
        AppLogger.warning("Could not open $url: ${t.message}")
        false
    }
}
