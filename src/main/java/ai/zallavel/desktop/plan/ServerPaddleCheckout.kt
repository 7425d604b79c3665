package ai.zallavel.desktop.plan

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.Tier

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Runs checkout against the server.
 *
 * Openers are ONLY what the server handed over, after a scheme check: a checkout with an
 * unusable link is not opened, and the failure is mapped to a reason the user can read.
 */
class ServerPaddleCheckout(
    private val transport: ServerTransport,
    private val openUrl: (String) -> Boolean = ::openInBrowser,
) : PaddleCheckout {

    private companion object {
        /** The transport label. */
        const val LABEL = "Paddle"

        const val UNREACHABLE = "the server could not be reached"
        const val HTTP_UNAVAILABLE = 503
        const val HTTP_TOO_MANY = 429
    }

    override suspend fun subscribe(
        tier: Tier,
        billing: PlanBilling,
        userId: String,
    ): PaddleOutcome =
        checkout(
            JSONObject()
                .put("kind", "plan")
                .put("tier", tier.wire)
                .put("billing", if (billing == PlanBilling.Annual) "annual" else "monthly"),
            asked = tier,
        )

    override suspend fun buySeats(pack: SeatPack, userId: String): PaddleOutcome {
        val key = when (pack) {
            SeatPack.Extra3 -> "extra3"
            SeatPack.Extra10 -> "extra10"
            SeatPack.Extra25 -> "extra25"
        }
        return checkout(JSONObject().put("kind", "seat_pack").put("pack", key))
    }

    override suspend fun manage(userId: String): PaddleOutcome {
        val response = call { transport.perform("GET", path = "v1/paddle/portal", label = LABEL, attempts = 1) }
            ?: return PaddleOutcome.Failed(UNREACHABLE)
        if (!response.isSuccess) return refusal(response)
        // A missing body or portal_url gives an empty string and is refused.
        val url = response.body?.optString("portal_url").orEmpty()
        if (url.isEmpty()) {
            return PaddleOutcome.Failed("the server answered without a link")
        }
        return open(url)
    }

    private suspend fun checkout(body: JSONObject, asked: Tier? = null): PaddleOutcome {
        val response = call {
            transport.perform("POST", path = "v1/paddle/checkout", body = body.toString(), label = LABEL, attempts = 1)
        } ?: return PaddleOutcome.Failed(UNREACHABLE)

        if (!response.isSuccess) return refusal(response)

        val json = response.body
            ?: return PaddleOutcome.Failed("the server answered without a checkout")

        if (json.optBoolean("changed")) {
            val named = json.optString("tier").takeIf { it.isNotEmpty() }
            // A tier named by the server wins; an unknown or missing name falls back to the asked
            // tier, which seat packs never pass.
            val tier = Tier.entries.firstOrNull { it.wire.equals(named, ignoreCase = true) }
                ?: asked
            // A change answered for a purchase nobody asked is not applied.
                ?: return PaddleOutcome.Failed("the server answered a change nobody asked for")
            return PaddleOutcome.Changed(tier)
        }

        val url = json.optString("checkout_url").takeIf { it.isNotEmpty() }
            ?: return PaddleOutcome.Failed("the server answered without a checkout")
        return open(url)
    }

    private fun open(url: String): PaddleOutcome {
        @Suppress("TooGenericExceptionCaught") // a malformed link from the server must not escape
        val uri = try {
            URI(url)
        } catch (e: Throwable) {
            null
        }
        // A malformed link yields a null URI and fails here too, so only https links reach the
        // browser.
        if (uri?.scheme != "https") return PaddleOutcome.Failed("the server answered an unusable link")
        return if (openUrl(url)) PaddleOutcome.Opened
        else PaddleOutcome.Failed("the browser could not be opened")
    }

    private suspend fun call(block: suspend () -> HttpResponse): HttpResponse? =
        try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // an unreachable server.
            if (e is CancellationException) throw e
            AppLogger.warning("[Paddle] ${e::class.simpleName}: ${e.message}")
            null
        }

    private fun refusal(
        response: HttpResponse,
    ): PaddleOutcome {
        // The server words its refusals; the wording is the reason, the code is telemetry.
        val detail = response.body?.opt("detail")
        // The detail may be an object or a JSON-encoded string; anything else yields no message.
        val payload = when (detail) {
            is JSONObject -> detail
            is String -> runCatching { JSONObject(detail) }.getOrNull()
            else -> null
        }
        val message = payload?.optString("message")?.takeIf { it.isNotBlank() }
        val code = payload?.optString("error_code").orEmpty()
        AppLogger.warning("[Paddle] HTTP ${response.status} $code")

        return when {
            // 503 maps to NotAvailable whatever the body says; a worded 429 becomes Declined with
            // the server's text, and only a wordless 429 gets the generic retry message.
            response.status == HTTP_UNAVAILABLE -> PaddleOutcome.NotAvailable
            message != null && response.status in 400..499 -> PaddleOutcome.Declined(message)
            response.status == HTTP_TOO_MANY ->
                PaddleOutcome.Failed("too many tries in the last hour, try again later")
            else -> PaddleOutcome.Failed("the server answered HTTP ${response.status}")
        }
    }
}

/**
 * Opens [url] in the user's browser. Returns true if AWT accepted it.
 */
private fun openInBrowser(url: String): Boolean = try {
    // If the desktop cannot browse, the throw is caught and false is returned.
    Desktop.getDesktop().browse(URI(url))
    true
} catch (e: Throwable) {
    AppLogger.warning("[Paddle] Could not open the browser: ${e.message}")
    false
}
