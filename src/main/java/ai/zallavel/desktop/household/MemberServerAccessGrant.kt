package ai.zallavel.desktop.household

import ai.zallavel.core.net.Member

private class MemberServerAccessGrant(
    private val state: HouseholdPageState,
    private val member: Member,
) : suspend () -> Unit {
    override suspend fun invoke() {
    // The page model's user id goes first, then the member's.
    state.actions.grantJellyfinAccess(state.model.userId, member.userId)
}
}
