/*
 * Checks that afterPlanRead keeps a confirmed plan through failed reads while PlanGrace's window
 * lasts, and then drops it to the Free tier and marks it unconfirmed. A local Clock feeds both
 * readings that PlanGrace takes, so the test moves time by adding to mono and wall directly.
 */
package ai.zallavel.desktop

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.PlanClock
import ai.zallavel.desktop.household.PlanGrace
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlanGraceTest {

    /**
     * Both readings start at zero and change only when the test adds to them.
     */
    private class Clock(var mono: Long = 0, var wall: Long = 0) : PlanClock {
        override fun monotonicMs() = mono
        override fun wallMs() = wall
    }

    @Test
    fun anOfflinePlanReadKeepsThePlanFor48HoursThenDropsItToFree() {
        val clock = Clock()
        val grace = PlanGrace(clock)
        val plan = Entitlement(Tier.Household, seats = 5, devices = 10)
        var state = afterPlanRead(AccountState(), EntitlementRead.Confirmed(plan, null), null, grace)

        // This is one millisecond short of GRACE_MS, so the failed read that follows must still
        // keep the paid plan and leave it confirmed.
        clock.mono += PlanGrace.GRACE_MS - 1
        state = afterPlanRead(state, EntitlementRead.Failed(null), null, grace)
        assertEquals(plan, state.entitlement)
        assertFalse(state.planUnconfirmed)

        // A wall clock set forward counts too, so the largest reading ends the grace.
        clock.wall += PlanGrace.GRACE_MS
        state = afterPlanRead(state, EntitlementRead.Failed(null), null, grace)
        assertEquals(Tier.Free, state.entitlement?.tier)
        assertTrue(state.planUnconfirmed)
    }
}
