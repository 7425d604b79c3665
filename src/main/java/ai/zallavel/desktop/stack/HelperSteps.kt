package ai.zallavel.desktop.stack

import java.io.File

/**
 * The elevated steps for the helper stack members: qBittorrent (a silent installer), and
 * FlareSolverr (a ZIP into its folder).
 */
object HelperSteps {
    /**
     * Building this step throws IllegalStateException when the qBittorrent silent install names no
     * uninstaller, before anything runs.
     */
    fun qbittorrent(installer: File, folder: File, pin: FilePin): ElevatedStep {
        // Reading $p.Handle keeps the process handle open so ExitCode is still readable after
        // WaitForExit; without it ExitCode can come back empty and a failed setup would pass.
        val install = ElevatedInstaller.pinned(
            installer,
            pin,
            "\$p = Start-Process -FilePath ${installer.quotePath()} -ArgumentList ${qbittorrentSetup.argumentList} -PassThru\n" +
                "\$null = \$p.Handle\n" +
                "\$p.WaitForExit()\n" +
                "if (\$p.ExitCode -ne 0) { throw ('qBittorrent setup ended with code ' + \$p.ExitCode) }",
        )
        // Stop before undo removes the folder the running process is standing in.
        return ElevatedStep(
            id = "install",
            run = install,
            undo =
                "${stopUnder(folder)}; " +
                    "\$u = ${File(folder, checkNotNull(qbittorrentSetup.uninstaller)).quotePath()}; " +
                    "if (Test-Path -LiteralPath \$u) { Start-Process -FilePath \$u -ArgumentList ${qbittorrentSetup.uninstallArgumentList} -Wait }; " +
                    ArrSteps.removeFolder(folder),
        )
    }

    /**
     * Stop the running copy, clear the old folder, and unpack the pinned ZIP's FlareSolverr
     * into it. If files of the old copy cannot be removed, the person is told to restart.
     */
    fun flaresolverr(zip: File, folder: File, pin: FilePin): ElevatedStep {
        // The second removeFolder only gets the shorter limit if ArrSteps.removeFolder's script
        // contains the exact text "-lt 20". Files that cannot be moved aside are skipped silently.
        // Any file left behind then trips the restart message. Aside files get GUID names, so
        // same-named files from different subfolders never collide.
        val run = ElevatedInstaller.pinned(
            zip,
            pin,
            "${stopUnder(folder)}\n" +
                "${ArrSteps.removeFolder(folder)}\n" +
                // If the folder survived, move its files aside and schedule each of them,
                // and the aside folder, for deletion at the next restart (MoveFileEx flag 4).
                "if (Test-Path -LiteralPath ${folder.quotePath()}) {\n" +
                "  Add-Type -Namespace ZallaVel -Name Later -MemberDefinition '[DllImport(\"kernel32.dll\", CharSet = CharSet.Unicode)] public static extern bool MoveFileEx(string from, string to, int flags);'\n" +
                "  \$aside = Join-Path \$env:TEMP ('zallavel-flaresolverr-old-' + [guid]::NewGuid())\n" +
                "  New-Item -ItemType Directory -Path \$aside | Out-Null\n" +
                "  Get-ChildItem -LiteralPath ${folder.quotePath()} -Recurse -File -Force | ForEach-Object {\n" +
                "    \$to = Join-Path \$aside ([guid]::NewGuid())\n" +
                "    try { Move-Item -LiteralPath \$_.FullName -Destination \$to -Force -ErrorAction Stop; [void][ZallaVel.Later]::MoveFileEx(\$to, [NullString]::Value, 4) } catch { }\n" +
                "  }\n" +
                "  [void][ZallaVel.Later]::MoveFileEx(\$aside, [NullString]::Value, 4)\n" +
                "  ${ArrSteps.removeFolder(folder).replace("-lt 20", "-lt 2")}\n" +
                "  if (Get-ChildItem -LiteralPath ${folder.quotePath()} -Recurse -File -Force) { throw 'Tell the person: An earlier copy of FlareSolverr is still running on this PC. Restart the PC, then run setup again.' }\n" +
                "}\n" +
                "\$t = Join-Path \$env:TEMP ('zallavel-flaresolverr-' + [guid]::NewGuid())\n" +
                "Expand-Archive -LiteralPath ${zip.quotePath()} -DestinationPath \$t -Force\n" +
                "\$exe = Get-ChildItem -LiteralPath \$t -Recurse -Filter 'flaresolverr.exe' | Select-Object -First 1\n" +
                "if (-not \$exe) { throw 'The FlareSolverr download holds no flaresolverr.exe' }\n" +
                // If the old folder still exists, copy the contents in rather than move
                // the folder over it.
                "if (Test-Path -LiteralPath ${folder.quotePath()}) {\n" +
                "  robocopy \$exe.DirectoryName ${folder.quotePath()} /E /NFL /NDL /NJH /NJS /NP | Out-Null\n" +
                "  if (\$LASTEXITCODE -ge 8) { throw ('Copying FlareSolverr into its folder ended with code ' + \$LASTEXITCODE) }\n" +
                "} else {\n" +
                "  Move-Item -LiteralPath \$exe.DirectoryName -Destination ${folder.quotePath()}\n" +
                "}\n" +
                "Remove-Item -LiteralPath \$t -Recurse -Force -ErrorAction SilentlyContinue",
        )
        // Undo stops anything running from the folder first, because Windows will not delete files
        // of a running executable.
        return ElevatedStep(
            id = "install",
            run = run,
            undo = "${stopUnder(folder)}; ${ArrSteps.removeFolder(folder)}",
        )
    }

    /**
     * Looked up again on every access rather than cached.
     */
    private val qbittorrentSetup: SilentInstall
        get() {
            return StackService.QBittorrent.silentInstall
        }

    /**
     * Matches processes whose executable sits anywhere below folder, e.g. folder C:\X matches
     * C:\X\bin\app.exe. Processes whose Path cannot be read have a null Path and are left running.
     */
    private fun stopUnder(folder: File): String {
        return "Get-Process -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.Path -like ${ElevatedInstaller.quote("${folder.path}\\*")} } | " +
            "Stop-Process -Force"
    }

    private fun File.quotePath(): String {
        return ElevatedInstaller.quote(path)
    }
}
