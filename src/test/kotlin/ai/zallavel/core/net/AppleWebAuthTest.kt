package ai.zallavel.core.net

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AppleWebAuthTest {
    @Test
    fun signInWithAppleThroughTheServersReturnAddress() = runBlocking {
        val install = StandIn.install()
        val apple = AppleWebAuth("svc", install.http.baseUrl + "/v1/auth/apple/return", StandIn.baseUrl + "/oauth/apple/authorize")
        val url = apple.start("loopback12345")
        val web = HttpClient.newHttpClient()
        val page = web.send(HttpRequest.newBuilder(URI(url)).build(), BodyHandlers.ofString()).body()
        // Collects the page's form fields by name, un-escaping &quot; in their values.
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(page).associate { it.groupValues[1] to it.groupValues[2].replace("&quot;", "\"") }
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val form = fields.entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
        // newHttpClient does not follow redirects, so the server's Location header stays readable.
        val ret = web.send(HttpRequest.newBuilder(URI(action)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), BodyHandlers.discarding())
        // The server hands the browser on to the loopback listener named in the state.
        val loc = ret.headers().firstValue("Location").get()
        // The port in the Location matches the 12345 given in the state passed to start.
        assertTrue(loc.startsWith("http://127.0.0.1:12345/"))
        // Splits the query into decoded key and value pairs for answer.
        val params = loc.substringAfter('?').split('&').associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val answer = apple.answer(params)
        assertIs<AppleReturn.Token>(answer)
        install.auth.signInWithApple(answer.identityToken, answer.rawNonce)
        assertTrue(install.auth.session().signedIn)
    }
}
