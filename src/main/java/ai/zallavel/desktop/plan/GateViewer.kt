package ai.zallavel.desktop.plan

/** The facts the not-a-member gate reads. */
class GateViewer(
    /** Whether this viewer is a member. */
    val isMember: Boolean,
    /** The name of the person who pays, or null if there is none. */
    val ownerName: String?,
    /** Whether this person can start a plan. */
    val canBuy: Boolean,
    /** Whether the household's plan has ended. */
    val planEnded: Boolean = false,
)
