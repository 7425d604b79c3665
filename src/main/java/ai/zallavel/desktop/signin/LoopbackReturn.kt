package ai.zallavel.desktop.signin

import ai.zallavel.desktop.integrations.SystemUrlOpener
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Catches the sign-in hand-off.
 *
 * A small HTTP server listens on this machine only, on a free port, and that address is the
 * return we register with the server.
 */
class LoopbackReturn private constructor(private val server: HttpServer) {

    private val answer = CompletableDeferred<Map<String, String>>()

    /**
     * What the listener is willing to hear back. Anything carrying a different state is turned
     * away with a 404, so a request that merely happens to reach this port cannot answer the
     * sign-in.
     */
    @Volatile private var expectedState: String? = null

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            val params = query.split('&')
                .filter { it.isNotEmpty() }
                .associate {
                    // A pair with no '=' maps to an empty value, and a repeated key keeps its last
                    // value.
                    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                        URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
                }

            val expected = expectedState
            // An empty query, a wait that has not started yet, or a wrong state all get a 404.
            // Stray requests such as a favicon fetch cannot complete the answer.
            val valid = params.isNotEmpty() && expected != null && params["state"] == expected
            if (!valid) {
                exchange.sendResponseHeaders(NOT_FOUND, NO_BODY)
                exchange.close()
                return@createContext
            }

            // Answer the browser before anything else, so the tab does not hang.
            val page = PAGE.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(OK, page.size.toLong())
            exchange.responseBody.use { it.write(page) }

            // Only the first valid return counts; a later one still gets the page, but complete
            // leaves the stored answer unchanged.
            answer.complete(params)
        }
        server.start()
    }

    /** The port the system has given us. */
    val port: Int get() = server.address.port

    /** The URL to register as the flow's return. */
    fun redirectUri(path: String = ""): String = "http://127.0.0.1:$port/$path"

    /**
     * Opens [url] in the system browser, then waits for the return to arrive or for
     * [WAIT_MILLIS] to run out. Returns the reply with its state code already checked,
     * an empty map when [cancel] was called, or `null` when time ran out or no browser opened.
     *
     * The server is stopped when the wait ends, whatever the outcome.
     */
    suspend fun openAndAwait(url: String, state: String): Map<String, String>? {
        try {
            // Set before the browser opens, so a fast return is not turned away.
            expectedState = state
            if (!SystemUrlOpener.open(url)) return null
            return withTimeoutOrNull(WAIT_MILLIS) { answer.await() }
        } finally {
            // A delay of zero stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    /**
     * Waits for a return that is already on its way back. `null` means nothing came within
     * [millis]. The server is left running; call [close] when done with it.
     */
    internal suspend fun awaitReturn(state: String, millis: Long): Map<String, String>? {
        expectedState = state
        return withTimeoutOrNull(millis) { answer.await() }
    }

    /** Tears the server down. */
    fun close() = server.stop(0)

    /** Ends the wait early with an empty reply instead of letting it time out. */
    fun cancel() {
        // Set before completing, so a waiter that wakes on the empty map already sees true.
        wasCancelled = true
        answer.complete(emptyMap())
    }

    /**
     * Set by [cancel], so an empty reply from a cancelled wait can be told apart from a real one.
     */
    @Volatile
    var wasCancelled: Boolean = false
        private set

    companion object {
        /** How long [openAndAwait] waits for the return: ten minutes. */
        private const val WAIT_MILLIS = 10 * 60_000L

        private const val OK = 200
        private const val NOT_FOUND = 404
        private const val NO_BODY = -1L

        /** What the person sees in the browser once the return has arrived. */
        private val PAGE = """
            <!doctype html><html lang="en"><head><meta charset="utf-8"><title>ZallaVel</title>
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <style>body{margin:0;min-height:100vh;display:grid;place-items:center;background:#0b0b12;color:#f2f2f7;font:17px/1.4 system-ui,-apple-system,"Segoe UI",sans-serif}
            main{max-width:28rem;padding:24px;text-align:center}h1{font-size:22px;margin:0 0 8px}p{margin:0;color:#aeaeb2}</style></head>
            <body><main><h1>You're signed in to ZallaVel</h1><p>You can close this tab and go back to the app.</p></main></body></html>
        """.trimIndent()

        /**
         * Port 0 lets the system choose a free port, and backlog 0 takes the system default.
         */
        fun open(): LoopbackReturn =
            LoopbackReturn(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0))
    }
}
