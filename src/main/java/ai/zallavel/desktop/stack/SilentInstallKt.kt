@file:JvmName("SilentInstallKt")

package ai.zallavel.desktop.stack

/**
 * The silent arguments passed to each service's installer, and where
 * each one installs itself.
 */
val StackService.silentInstall: SilentInstall
    get() = when (this) {
        // These three share the Inno switches plus a startup-shortcut task. The folder comes from
        // [displayName], and environment variables are left unexpanded.
        StackService.Radarr, StackService.Sonarr, StackService.Prowlarr -> SilentInstall(
            args = INNO_SILENT + "/TASKS=\"startupShortcut\"",
            installFolder = "%ProgramData%\\$displayName\\bin",
            uninstaller = "unins000.exe",
            uninstallArgs = INNO_SILENT,
        )

        // There are no installer arguments and no uninstaller, so there is nothing to run for an
        // unattended removal.
        StackService.FlareSolverr -> SilentInstall(
            args = emptyList(),
            installFolder = "%ProgramFiles%\\FlareSolverr",
            uninstaller = null,
            uninstallArgs = emptyList(),
        )

        StackService.QBittorrent -> SilentInstall(
            args = listOf("/S"),
            installFolder = "%ProgramFiles%\\qBittorrent",
            uninstaller = "uninst.exe",
            uninstallArgs = listOf("/S"),
        )

        // Only Plex names a publisher. This entry and Jellyfin are marked as starting on their own
        // after install.
        StackService.PlexMediaServer -> SilentInstall(
            args = INNO_SILENT,
            installFolder =
                "%ProgramFiles%\\Plex\\Plex Media Server",
            uninstaller = "unins000.exe",
            uninstallArgs = INNO_SILENT,
            publisher = "Plex, Inc.",
            startsItself = true,
        )

        StackService.Jellyfin ->
            SilentInstall(
                args = listOf("/S"),
                installFolder = "%ProgramFiles%\\Jellyfin\\Server",
                uninstaller = "Uninstall.exe",
                uninstallArgs = listOf("/S"),
                startsItself = true,
            )
    }

/**
 * Inno Setup's unattended switches.
 */
private val INNO_SILENT =
    listOf("/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART")
