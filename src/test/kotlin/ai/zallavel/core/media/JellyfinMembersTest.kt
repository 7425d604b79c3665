package ai.zallavel.core.media

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.media.jellyfin.JellyfinSignIn
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchlistServerClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The owner's member reconcile against the stand-in server and the Jellyfin stand-in. */
class JellyfinMembersTest {

    @Test
    fun `a member invited with a Jellyfin user gets one, and removing them from the household disables it`() = runBlocking {
        // Each install has its own in-memory stores, so owner and member are separate signed-in
        // users on the same server.
        val owner = StandIn.install().also { it.auth.ensureSignedIn() }
        val member = StandIn.install().also { it.auth.ensureSignedIn() }
        val memberId = member.auth.session().userId!!
        post("test/plan", JSONObject().put("user_id", owner.auth.session().userId).put("tier", "household"))
        val actions = HouseholdActions(
            owner.transport,
            HouseholdProfilesServerClient(owner.transport),
            WatchlistServerClient(owner.transport, { emptyList() }, MemoryStore(), { false }),
        ) {}
        val invite = actions.createInvite("Sam", grantJellyfin = true)
        post("test/join", JSONObject().put("code", invite.code).put("user_id", memberId))

        MediaStandIn(owner).use { stand ->
            val config = JellyfinSignIn(stand.http, stand.keychain, stand.connections).run("${stand.url}/jellyfin", "admin", "secret").connection.config
            // The reconcile acts on the active server, so Jellyfin is selected before it runs.
            stand.activeServer.set(ActiveMediaServer.Jellyfin(config))
            fun sam() = stand.state().getJSONObject("jf").getJSONArray("users").let { users ->
                (0 until users.length()).map(users::getJSONObject).single { it.getString("Name") == "Sam" }
            }

            stand.jellyfinLibrary.reconcileMembersNow()
            assertEquals(false, sam().getJSONObject("Policy").getBoolean("IsDisabled"))
            // The user made for the member is created without a password.
            assertEquals(false, sam().getBoolean("HasPassword"))

            // As the household page removes a member: the removal, then the reconcile.
            val settings = SettingsRepository(owner.transport, owner.auth)
            settings.removeMember(settings.household().members.single { it.userId == memberId })
            stand.jellyfinLibrary.reconcileMembersNow()
            assertEquals(true, sam().getJSONObject("Policy").getBoolean("IsDisabled"))
        }
    }

    private fun post(path: String, body: JSONObject) {
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/$path")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            BodyHandlers.discarding(),
        )
    }
}
