package ai.zallavel.desktop.stack

import java.io.File

/**
 * The elevated PowerShell steps that set up the *arrs: data folder, seed config, pinned
 * installer and firewall rule, each with its rollback where there is one.
 */
object ArrSteps {

    /** Create the data folder and grant BUILTIN\Users modify rights on it. */
    fun dataFolder(dir: File): ElevatedStep {
        // The folder is created before icacls grants rights on it; the rollback removes the whole
        // folder.
        return ElevatedStep(
            "folder",
            "New-Item -ItemType Directory -Path ${q(dir)} -Force | Out-Null\n" +
                "icacls ${q(dir)} /grant '*S-1-5-32-545:(OI)(CI)M' | Out-Null",
            removeFolder(dir),
        )
    }

    /** Removes the folder, retrying up to 20 times half a second apart while it still exists. */
    fun removeFolder(dir: File): String =
        "for (\$i = 0; \$i -lt 20 -and (Test-Path -LiteralPath ${q(dir)}); \$i++) { Remove-Item -LiteralPath ${q(dir)} -Recurse -Force -ErrorAction SilentlyContinue; Start-Sleep -Milliseconds 500 }"

    /**
     * Plant the seed config. Refuses to overwrite an existing one; the staged file is removed either way.
     */
    fun config(staged: File, target: File): ElevatedStep {
        // The Test-Path guard keeps an existing config and its key. With no rollback, undoing
        // leaves the target in place, even when the copy was skipped.
        return ElevatedStep(
            "config",
            "if (-not (Test-Path -LiteralPath ${q(target)})) { Copy-Item -LiteralPath ${q(staged)} -Destination ${q(target)} }\n" +
                "Remove-Item -LiteralPath ${q(staged)} -Force",
            // No rollback.
            null,
        )
    }

    /** The pinned installer. Rolling back stops the service's processes and runs its uninstaller. */
    fun install(service: StackService, installer: File, appDir: File, pin: FilePin): ElevatedStep {
        // -PassThru with -Wait is needed so that ExitCode can be read. Any nonzero code throws and
        // fails the step.
        val prompt = "\$p = Start-Process -FilePath ${q(installer)} " +
            "-ArgumentList ${service.silentInstall.argumentList} -Wait -PassThru\n" +
            "if (\$p.ExitCode -ne 0) { throw ('${service.displayName} setup ended with code ' + \$p.ExitCode) }"
        // The rollback stops the processes before the uninstaller runs.
        return ElevatedStep("install", ElevatedInstaller.pinned(installer, pin, prompt), stopProcesses(service) + "; " + uninstall(service, appDir))
    }

    /**
     * Open the port for inbound TCP on Private networks only.
     */
    fun firewall(service: StackService, port: Int): ElevatedStep {
        // The rollback finds the rule by display name, so ruleName must not change between
        // creation and rollback.
        return ElevatedStep(
            "firewall",
            "New-NetFirewallRule -DisplayName ${quoteName(service)} -Direction Inbound -Action Allow " +
                "-Protocol TCP -LocalPort $port -Profile Private | Out-Null",
            "Remove-NetFirewallRule -DisplayName ${quoteName(service)} -ErrorAction SilentlyContinue",
        )
    }

    fun ruleName(service: StackService): String = "ZallaVel ${service.displayName}"

    private fun quoteName(service: StackService): String = ElevatedInstaller.quote(ruleName(service))

    private fun stopProcesses(service: StackService): String {
        // This matches both the plain process and its .Console variant.
        val names = "'${service.displayName}', '${service.displayName}.Console'"
        return "Get-Process -Name $names -ErrorAction SilentlyContinue | Stop-Process -Force"
    }

    private fun uninstall(service: StackService, appDir: File): String {
        val silent = service.silentInstall
        // This throws IllegalStateException if the service has no uninstaller.
        val exe = File(appDir, checkNotNull(silent.uninstaller))
        // If the uninstaller is absent, this rollback step does nothing.
        return "if (Test-Path -LiteralPath ${q(exe)}) " +
            "{ Start-Process -FilePath ${q(exe)} -ArgumentList ${silent.uninstallArgumentList} -Wait }"
    }

    private fun q(file: File): String = ElevatedInstaller.quote(file.path)
}
