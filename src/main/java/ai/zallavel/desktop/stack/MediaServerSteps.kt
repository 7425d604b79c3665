package ai.zallavel.desktop.stack

import java.io.File

/**
 * The elevated step that lays a media server (Plex or Jellyfin) down: its pinned installer run
 * with the service's [silentInstall] switches, checked against its publisher's signing
 * certificate where one is pinned. Rolling back stops the server, runs its uninstaller and
 * removes the data folder this install laid down, if it did.
 */
object MediaServerSteps {

    /** The steps for [service]; [claim] is the data folder that did not exist before this install. */
    fun all(service: StackService, installer: File, pin: FilePin, claim: File?): List<ElevatedStep> {
        require(service in StackService.mediaServers) { "${service.displayName} isn't a media server" }
        val silent = service.silentInstall
        // The signature is read while the pinned handle keeps writers out, so the bytes checked
        // are the bytes run.
        val signer = silent.publisher?.let { ElevatedInstaller.requireSigner(installer, it) + "\n" }.orEmpty()
        val run = signer +
            "\$p = Start-Process -FilePath ${q(installer.path)} -ArgumentList ${silent.argumentList} -Wait -PassThru\n" +
            "if (\$p.ExitCode -ne 0) { throw ('${service.displayName} setup ended with code ' + \$p.ExitCode) }"
        val folder = "\$d = [Environment]::ExpandEnvironmentVariables(${q(checkNotNull(silent.installFolder))})"
        val undo = "$folder; " +
            "Get-Process -ErrorAction SilentlyContinue | Where-Object { \$_.Path -like (\$d + '\\*') } | Stop-Process -Force; " +
            "\$u = Join-Path \$d ${q(checkNotNull(silent.uninstaller))}; " +
            "if (Test-Path -LiteralPath \$u) { Start-Process -FilePath \$u -ArgumentList ${silent.uninstallArgumentList} -Wait }" +
            (claim?.let { "; " + ArrSteps.removeFolder(it) } ?: "")
        return listOf(ElevatedStep("install", ElevatedInstaller.pinned(installer, pin, run), undo))
    }

    private fun q(text: String): String = ElevatedInstaller.quote(text)
}
