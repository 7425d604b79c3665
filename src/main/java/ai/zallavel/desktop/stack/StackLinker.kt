package ai.zallavel.desktop.stack

import ai.zallavel.desktop.platform.BoundedProcess

/**
 * Gives the built-in Windows service account with SID `S-1-5-20` (NETWORK SERVICE) read access
 * to a library folder, so Jellyfin can see the files in it. Does nothing outside Windows.
 *
 * Granted to the SID rather than to the account by name, so the grant also works on a
 * localized Windows whose service accounts are called something else.
 *
 * Throws [IllegalStateException] when `icacls` fails or runs out of time.
 */
fun grantJellyfinRead(path: String) {
    if (!System.getProperty("os.name").startsWith("Windows")) return
    // (OI)(CI) makes the grant inherit to files and subfolders. RX is read and execute.
    val ran = BoundedProcess.run(
        command = listOf("icacls", path, "/grant", "*S-1-5-20:(OI)(CI)RX"),
        timeoutSeconds = ICACLS_SECONDS,
        killOnTimeout = true,
    )
    // A null exit means icacls ran past the limit and was killed.
    check(ran.exit == 0) {
        "Jellyfin couldn't be given access to $path: " +
            if (ran.exit == null) "Windows took over $ICACLS_SECONDS seconds" else ran.output
    }
}

private const val ICACLS_SECONDS = 60L
