package ai.zallavel.desktop.shell

import ai.zallavel.desktop.storage.DesktopPlatform
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import javax.swing.SwingUtilities

/**
 * Keeps a single running instance and lets later launches wake it.
 *
 * The first instance takes an exclusive [FileLock] on a file in
 * [DesktopPlatform.dataDirectory], opens a loopback server socket and writes
 * its port into a sibling file. A launch that loses the lock reads that port
 * and sends one newline-terminated line: `"activate"`, or
 * `"activate CATEGORY"`. The running instance accepts the category only if it
 * matches [CATEGORY]; otherwise it activates without one.
 */
public object SingleInstance {
    private val lockFile = File(DesktopPlatform.dataDirectory, "instance.lock")
    private val portFile = File(DesktopPlatform.dataDirectory, "instance.port")

    private val CATEGORY = Regex("[A-Z_]{1,64}")

    /** Kept referenced so the lock survives GC; released only on process exit. */
    @Volatile
    private var lock: FileLock? = null

    /**
     * Returns true if this process now holds the lock and should keep running.
     * Returns false when another instance already holds it, after asking that
     * instance to activate.
     *
     * @param category Category passed on to the running instance, or null.
     * @param onActivate Called on the AWT EDT with the requested category (or
     * null) when a later launch asks this instance to activate.
     */
    public fun acquire(
        category: String? = null,
        onActivate: (category: String?) -> Unit,
    ): Boolean {
        // CREATE without TRUNCATE_EXISTING leaves any contents alone. The winner never closes this
        // channel, because closing it would release the lock.
        val channel = FileChannel.open(
            lockFile.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        // tryLock gives null when another process holds the lock, and throws if this JVM already
        // holds it; both cases count as held elsewhere.
        val held = runCatching { channel.tryLock() }.getOrNull()
        if (held == null) {
            channel.close()
            signalRunningCopy(category)
            return false
        }
        lock = held
        // The port file is written only after the lock is won. A launch racing in before that may
        // read a stale port, and then nothing is delivered.
        listen(onActivate)
        return true
    }

    /** Read timeout for an incoming activation line. */
    private const val READ_TIMEOUT_MS = 2_000

    /** Best-effort: if the port file is missing or unreadable, or nothing
     * answers on that port, nothing is sent. */
    private fun signalRunningCopy(category: String?) {
        // Any failure to read or parse the port returns without sending.
        val port = runCatching { portFile.readText().trim().toInt() }.getOrNull() ?: return
        runCatching {
            Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                socket.getOutputStream().bufferedWriter(Charsets.UTF_8).apply {
                    // A null category sends "activate"; "NEWS" sends "activate NEWS". The receiver
                    // validates the category.
                    write(listOfNotNull(ACTIVATE, category).joinToString(" "))
                    newLine()
                    flush()
                }
            }
        }
    }

    private fun listen(onActivate: (String?) -> Unit) {
        // Port 0 picks a free ephemeral port. Binding to loopback keeps the socket unreachable
        // from other hosts.
        val server = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())
        portFile.writeText(server.localPort.toString())
        Thread(
            {
                while (true) {
                    // The server is never closed, so the loop ends only if accept fails.
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    runCatching {
                        client.use { socket ->
                            socket.soTimeout = READ_TIMEOUT_MS
                            val line = BufferedReader(
                                InputStreamReader(socket.getInputStream(), Charsets.UTF_8),
                                8192,
                            ).readLine().orEmpty()
                            // The trailing space rejects lines like "activated". An empty line,
                            // which is what EOF yields, fails both checks.
                            if (line == ACTIVATE || line.startsWith("$ACTIVATE ")) {
                                // "activate NEWS" yields "NEWS". "activate news" yields null, and
                                // so does "activate" alone, because "" fails the {1,64} bound.
                                val category = line.removePrefix(ACTIVATE).trim()
                                    .takeIf { it.matches(CATEGORY) }
                                SwingUtilities.invokeLater { onActivate(category) }
                            }
                        }
                    }
                }
            },
            "zallavel-single-instance",
        ).apply {
            // Daemon, so the listener never keeps the JVM alive.
            isDaemon = true
            start()
        }
    }

    private const val ACTIVATE: String = "activate"

    /** Pending-connection queue length of the server socket. */
    private const val BACKLOG = 4
}
