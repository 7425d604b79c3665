package ai.zallavel.desktop.platform

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import kotlin.concurrent.thread

class TrayNotifier(
    private val iconImage: () -> Image = ::fallbackIcon,
) : Notifier {

    @Volatile private var icon: TrayIcon? = null

    @Volatile private var shellTray: ((title: String, body: String) -> Unit)? = null

    /**
     * Later balloons go through the given callback, and this class's own icon is removed so only
     * one tray icon remains.
     */
    fun adopt(show: (title: String, body: String) -> Unit) {
        shellTray = show
        synchronized(this) {
            icon?.let {
                runCatching { SystemTray.getSystemTray().remove(it) }
            }
            icon = null
        }
    }

    @Volatile private var lastPosted: Pair<String, Long>? = null

    /**
     * One-shot: the record is cleared on every call. A balloon posted at 1000 is still returned at
     * 31000 (30000 ≤ 30000) but not at 31001. An empty category yields null.
     */
    fun takeClickedCategory(nowMillis: Long = System.currentTimeMillis()): String? {
        val (category, at) = lastPosted ?: return null
        lastPosted = null
        return category.takeIf { nowMillis - at <= CLICK_WINDOW_MILLIS && it.isNotEmpty() }
    }

    override fun authorization(): NotificationAuthorization =
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            NotificationAuthorization.DENIED
        } else {
            NotificationAuthorization.AUTHORIZED
        }

    override fun post(id: String, title: String, body: String, sound: Boolean, category: String): Boolean {
        if (authorization() != NotificationAuthorization.AUTHORIZED) return false
        return try {
            if (WindowsToast.isAvailable()) {
                // The toast runs on a daemon thread, so this returns true before its outcome is
                // known. A failed toast falls back to a balloon.
                thread(name = "zallavel-toast", isDaemon = true) {
                    if (!WindowsToast.show(title, body, category, sound, ::appIconPng)) {
                        balloon(title, body, category)
                    }
                }
                true
            } else {
                balloon(title, body, category)
            }
        } catch (t: Throwable) {
            AppLogger.error("Failed to show a notification: ${t.message}")
            false
        }
    }

    private fun balloon(title: String, body: String, category: String): Boolean = try {
        // Only the balloon path records a category, so toasts never feed takeClickedCategory.
        lastPosted = category to System.currentTimeMillis()
        val adopted = shellTray
        if (adopted != null) {
            adopted(title, body)
        } else {
            // Checked again under the lock so concurrent posts create and add only one tray icon.
            val tray = icon ?: synchronized(this) {
                icon ?: TrayIcon(iconImage(), title).apply {
                    isImageAutoSize = true
                    SystemTray.getSystemTray().add(this)
                }.also { icon = it }
            }
            tray.displayMessage(title, body, TrayIcon.MessageType.NONE)
        }
        true
    } catch (t: Throwable) {
        AppLogger.error("Failed to show a notification: ${t.message}")
        false
    }

    override fun requestAuthorization(): Boolean = super.requestAuthorization()

    /**
     * Run once at launch: asks for permission to notify, and logs when this machine can show no
     * notifications at all (headless, or no system tray).
     */
    fun start() {
        if (!requestAuthorization()) AppLogger.warning("Notifications can't be shown: there is no system tray")
    }

    private companion object {
        private const val ICON_SIZE = 16

        private const val CLICK_WINDOW_MILLIS = 30_000L

        // A blank, fully transparent image, since ARGB pixels start at zero.
        fun fallbackIcon(): Image = BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB)

        fun appIconPng(): ByteArray? =
            TrayNotifier::class.java.getResourceAsStream("/icon/app.png")?.use { it.readBytes() }
    }
}
