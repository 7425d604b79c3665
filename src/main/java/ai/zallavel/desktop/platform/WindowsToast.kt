package ai.zallavel.desktop.platform

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Windows 10+ toast notifications, raised through PowerShell and the WinRT
 * toast API under the app's own id.
 *
 * A clicked toast opens `zallavel:<CATEGORY>`, a per-user URL protocol that
 * launches the installed `ZallaVel.exe` with that argument; [categoryFrom]
 * reads the category back, and the single-instance handoff delivers it to
 * the running copy. A development run has no executable, so its toasts do
 * nothing when clicked.
 */
object WindowsToast {

    private const val APP_ID = "ZallaVel.Desktop"
    private const val SCHEME = "zallavel"
    private const val TIMEOUT_SECONDS = 15L
    private val CATEGORY = Regex("[A-Z_]{1,64}")

    /** Set by the main window; a toast raised while it is focused skips the pop-up and goes to the Action Center. */
    @Volatile var appFocused: Boolean = false

    /** The category a toast click launched the app with (`zallavel:CATEGORY`), or null. */
    fun categoryFrom(arg: String?): String? {
        if (arg == null || !arg.startsWith("$SCHEME:")) return null
        return arg.removePrefix("$SCHEME:").trim('/').takeIf(CATEGORY::matches)
    }

    fun isAvailable(): Boolean =
        DesktopPlatform.isWindows &&
            (System.getProperty("os.version")?.substringBefore('.')?.toIntOrNull() ?: 0) >= 10

    /** True when PowerShell raised the toast. */
    fun show(title: String, body: String, category: String, sound: Boolean, iconPng: () -> ByteArray?): Boolean =
        try {
            val icon = iconFile(iconPng)
            register(icon)
            val launch = if (category.isNotEmpty()) " activationType=\"protocol\" launch=\"$SCHEME:${xml(category)}\"" else ""
            val logo = icon?.let { "<image placement=\"appLogoOverride\" src=\"${xml(it.absolutePath)}\"/>" }.orEmpty()
            val audio = if (sound) "" else "<audio silent=\"true\"/>"
            val toast = "<toast$launch><visual><binding template=\"ToastGeneric\">$logo" +
                "<text>${xml(title)}</text><text>${xml(body)}</text></binding></visual>$audio</toast>"
            val process = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", SCRIPT)
                .redirectErrorStream(true)
                .also {
                    it.environment()["ZV_TOAST_XML"] = toast
                    it.environment()["ZV_TOAST_APP"] = APP_ID
                    it.environment()["ZV_TOAST_QUIET"] = if (appFocused) "1" else "0"
                }
                .start()
            process.outputStream.close()
            val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly()
            val ok = finished && process.exitValue() == 0
            if (!ok) AppLogger.warning("Toast failed: ${process.inputStream.bufferedReader().readText().trim().take(300)}")
            ok
        } catch (e: Exception) {
            AppLogger.warning("Toast failed: ${e.message}")
            false
        }

    private const val SCRIPT =
        "\$ErrorActionPreference = 'Stop';" +
            "[Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] > \$null;" +
            "[Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] > \$null;" +
            "\$x = New-Object Windows.Data.Xml.Dom.XmlDocument; \$x.LoadXml(\$env:ZV_TOAST_XML);" +
            "\$t = New-Object Windows.UI.Notifications.ToastNotification \$x;" +
            "if (\$env:ZV_TOAST_QUIET -eq '1') { \$t.SuppressPopup = \$true };" +
            "[Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier(\$env:ZV_TOAST_APP).Show(\$t)"

    /**
     * Registers the app id (name and icon shown on the toast) and, for an
     * installed `ZallaVel.exe`, the click protocol. Rewritten on each toast,
     * so a moved install is picked up.
     */
    private fun register(icon: File?) {
        val hkcu = WinReg.HKEY_CURRENT_USER
        val appKey = "Software\\Classes\\AppUserModelId\\$APP_ID"
        Advapi32Util.registryCreateKey(hkcu, appKey)
        Advapi32Util.registrySetStringValue(hkcu, appKey, "DisplayName", "ZallaVel")
        icon?.let { Advapi32Util.registrySetStringValue(hkcu, appKey, "IconUri", it.absolutePath) }

        val exe = ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { File(it).name.equals("ZallaVel.exe", ignoreCase = true) } ?: return
        val scheme = "Software\\Classes\\$SCHEME"
        Advapi32Util.registryCreateKey(hkcu, "$scheme\\shell\\open\\command")
        Advapi32Util.registrySetStringValue(hkcu, scheme, "", "URL:ZallaVel")
        Advapi32Util.registrySetStringValue(hkcu, scheme, "URL Protocol", "")
        Advapi32Util.registrySetStringValue(hkcu, "$scheme\\shell\\open\\command", "", "\"$exe\" \"%1\"")
    }

    /** The app icon as a file in the data folder, written once; null without one. */
    private fun iconFile(iconPng: () -> ByteArray?): File? {
        val file = File(DesktopPlatform.dataDirectory, "toast-icon.png")
        if (!file.isFile) iconPng()?.let(file::writeBytes) ?: return null
        return file
    }

    private fun xml(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
