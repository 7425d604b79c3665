package ai.zallavel.core.net

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchlistServerClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The household page's writes that go through [SettingsRepository], against the stand-in server. */
class HouseholdWritesTest {
    private val web = HttpClient.newHttpClient()

    @Test
    fun theOwnerRenamesRevokesAndRemovesAndTheRemovedInviteReadsRemoved() = runBlocking {
        val owner = StandIn.install().also { it.auth.ensureSignedIn() }
        val member = StandIn.install().also { it.auth.ensureSignedIn() }
        val ownerId = owner.auth.session().userId!!
        val memberId = member.auth.session().userId!!
        post("test/plan", JSONObject().put("user_id", ownerId).put("tier", "household"))
        val settings = SettingsRepository(owner.transport, owner.auth)
        val actions = HouseholdActions(
            owner.transport,
            HouseholdProfilesServerClient(owner.transport),
            WatchlistServerClient(owner.transport, { emptyList() }, MemoryStore(), { false }),
        ) {}
        val invite = actions.createInvite("Sam", grantJellyfin = false)
        // The Plex email stored on the invite is what removeMember returns later.
        actions.updateInvitePlexEmail(invite.code, "Sam", "sam@example.com")
        post("test/join", JSONObject().put("code", invite.code).put("user_id", memberId))
        // A second invite that nobody joins, used to check revocation.
        val spare = actions.createInvite("Kim", grantJellyfin = false)

        settings.renameMember(ownerId, memberId, "Robin")
        settings.saveName(ownerId, "Alex")
        settings.revokeInvite(spare.id)
        val household = settings.household()
        assertEquals("Robin", household.members.single { it.userId == memberId }.name)
        assertEquals("Alex", household.myName)
        assertTrue(household.liveInvites.none { it.id == spare.id })

        val removed = settings.removeMember(household.members.single { it.userId == memberId })
        assertEquals("sam@example.com", removed.invitePlexEmail)
        assertTrue(settings.household().members.none { it.userId == memberId })
        // Read from the member's side, with its own transport and auth.
        assertEquals("removed", SettingsRepository(member.transport, member.auth).inviteStatus(invite.code))
    }

    private fun post(path: String, body: JSONObject) {
        web.send(
            HttpRequest.newBuilder(URI("${StandIn.baseUrl}/$path")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            BodyHandlers.discarding(),
        )
    }
}
