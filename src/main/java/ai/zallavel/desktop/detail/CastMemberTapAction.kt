package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember

/**
 * A null onActorTapped makes the tap a no-op instead of failing.
 */
private class CastMemberTapAction(
    private val onActorTapped: ((CastMember) -> Unit)?,
    private val member: CastMember,
) : () -> Unit {
    override fun invoke() { onActorTapped?.invoke(member) }
}
